/*
 * Tests the city picker. The list must hold every city, sorted, with a letter header only on the
 * first row of each letter. A click must return the picked city's id and finish. The filter box
 * must narrow the list, underline the match and be emptied by the clear button. Rows are read by
 * asking the adapter to build each view afresh, so they show what it would draw now. Because the
 * filter publishes asynchronously, awaitCount polls the main looper, and the last test drives the
 * filter's two halves by reflection.
 */
package ru.yandex.yandextraffic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import ru.yandex.yandextraffic.preferences.City;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SelectCityActivityTest {

    private static String label(ListView list, int position) {
        // A null convertView makes the adapter build a new row, so no view is reused between
        // positions.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.city_label)).getText().toString();
    }

    private static String header(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.alphabet)).getText().toString();
    }

    /**
     * Linear scan over every row; the AssertionError names the city so a missing one fails
     * clearly.
     */
    private static int positionOf(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (label(list, i).equals(name)) {
                return i;
            }
        }
        throw new AssertionError(name + " not listed");
    }

    /** The filter publishes from its own thread through the main looper. */
    private static void awaitCount(ListAdapter adapter, int count) {
        // Polls for up to 5 seconds, then asserts, so a timeout reports both counts; an interrupt
        // ends the wait early.
        long end = System.currentTimeMillis() + 5000;
        while (adapter.getCount() != count && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(10); } catch (InterruptedException e) { break; }
        }
        assertEquals(count, adapter.getCount());
    }

    @Test
    public void listsSortedCitiesWithLetterHeadersAndReturnsThePickedId() {
        Activity activity = Robolectric.buildActivity(SelectCityActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.city_list);
        // The list must hold every city City.getCities knows.
        int all = City.getCities(activity).length;
        assertEquals(all, list.getAdapter().getCount());
        // Kazan and Kyiv share the letter K: only the first of them gets the header.
        int kazan = positionOf(list, "Kazan");
        // Kyiv must sit directly after Kazan.
        assertEquals(kazan + 1, positionOf(list, "Kyiv"));
        assertEquals("K", header(list, kazan));
        assertEquals("", header(list, kazan + 1));
        // The first row always starts a letter group, so its header is never empty.
        assertTrue(!header(list, 0).isEmpty());

        // The click passes a null view and the adapter's id for the row, as a tap would.
        list.performItemClick(null, kazan, list.getAdapter().getItemId(kazan));

        ShadowActivity shadow = shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        // -1 comes back if the result intent lacks the extra.
        int id = shadow.getResultIntent().getIntExtra("ru.yandex.yandextraffic.selectcityactivity.city_id", -1);
        assertEquals("Kazan", City.findById(activity, id).getName(activity));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void filterNarrowsAndUnderlinesAndClearRestores() {
        Activity activity = Robolectric.buildActivity(SelectCityActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.city_list);
        TextView filter = activity.findViewById(R.id.city_filter);
        View clear = activity.findViewById(R.id.clear_city_filter);
        int all = list.getAdapter().getCount();
        // The clear button stays hidden while the filter text is empty.
        assertEquals(View.GONE, clear.getVisibility());

        // Upper-case "AZA" still finds Kazan, so matching ignores case, and Kazan is the only city
        // that matches.
        filter.setText("AZA");
        awaitCount(list.getAdapter(), 1);
        assertEquals("Kazan", label(list, 0));
        // The item's name carries the match as <u> tags, while label() returns the row text
        // without its spans.
        assertEquals("K<u>aza</u>n", ((City) list.getAdapter().getItem(0)).getName(activity));
        assertEquals(View.VISIBLE, clear.getVisibility());

        clear.performClick();
        // Clearing the text refilters, which brings every city back and hides the button again.
        assertEquals("", filter.getText().toString());
        awaitCount(list.getAdapter(), all);
        assertEquals(View.GONE, clear.getVisibility());
    }

    @Test
    public void rowDrawnWhileTheFilterRunsShowsTheUnderlineAfterwards() throws Exception {
        Activity activity = Robolectric.buildActivity(SelectCityActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.city_list);
        int kazan = positionOf(list, "Kazan");

        // as on a device: the filter's thread filters, the list draws the old rows meanwhile,
        // then the main thread publishes
        Filter filter = ((Filterable) list.getAdapter()).getFilter();
        // A one-element array lets the lambda hand its result out of the worker thread; join makes
        // the write visible here.
        Object[] results = new Object[1];
        Thread worker = new Thread(() -> results[0] = ReflectionHelpers.callInstanceMethod(filter,
                "performFiltering", ClassParameter.from(CharSequence.class, "AZA")));
        worker.start();
        worker.join();
        // Kazan's row is drawn between filtering and publishing, as the list would while the
        // filter runs; this earlier draw must not keep the underline from showing afterwards.
        label(list, kazan);
        // publishResults runs on the test thread, where the filter's handler would call it on a
        // device.
        ReflectionHelpers.callInstanceMethod(filter, "publishResults", ClassParameter.from(CharSequence.class, "AZA"),
                ClassParameter.from(Class.forName("android.widget.Filter$FilterResults"), results[0]));

        Spanned shown = (Spanned) ((TextView) list.getAdapter().getView(0, null, list)
                .findViewById(R.id.city_label)).getText();
        // Row 0 is now Kazan alone, and exactly one UnderlineSpan must cover its match.
        assertEquals(1, shown.getSpans(0, shown.length(), UnderlineSpan.class).length);
    }
}
