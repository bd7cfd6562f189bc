/*
 * Backs a searchable city list. The constructor sorts a copy of the given cities by collated name.
 * Filtering builds a list of copies whose names contain the typed text, with the match underlined,
 * and getView renders rows from that filtered list. cities holds the full sorted list, and
 * filteredCities is what the list shows; only publishResults replaces filteredCities. Row views
 * are cached by city id and dropped after each filter pass, because each row also carries an
 * alphabet header whose content depends on the row before it.
 */
package ru.yandex.yandextraffic;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.text.Collator;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import ru.yandex.yandextraffic.preferences.City;

public class CityListAdapter extends BaseAdapter implements Filterable {

    /**
     * Full list, sorted once in the constructor; filtering reads it and does not reorder or
     * replace it.
     */
    private ArrayList<City> cities;
    /**
     * Rows currently shown; it starts as a copy of cities and publishResults refills it in place.
     */
    private ArrayList<City> filteredCities;
    private final Context context;
    /**
     * PRIMARY strength makes comparisons ignore case and accents, both for sorting and for
     * deciding whether two neighbouring rows start with the same letter.
     */
    final Collator collator;
    private CityFilter filter;
    /**
     * Maps city id to a row already built; getView ignores the recycled view argument and returns
     * these instead.
     */
    private Map<Integer, View> viewCache = new HashMap<Integer, View>();
    private final Pattern dotlessPattern = Pattern.compile("\u0131");

    public CityListAdapter(Context context, City[] cities) {
        this.context = context;
        // Copied into a mutable list so that sorting does not reorder the caller's array.
        this.cities = new ArrayList<City>(Arrays.asList(cities));
        collator = Collator.getInstance(Locale.getDefault());
        collator.setStrength(Collator.PRIMARY);
        // The collator is configured before sorting because the comparator reads it through this
        // adapter.
        Collections.sort(this.cities, new CityComparator(this, context));
        this.filteredCities = new ArrayList<City>();
        this.filteredCities.addAll(this.cities);
    }

    @Override
    public int getCount() {
        return filteredCities.size();
    }

    @Override
    public Object getItem(int position) {
        return filteredCities.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are city ids, so a city keeps its id across filter passes.
        return filteredCities.get(position).getId();
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        int id = filteredCities.get(position).getId();
        // A cache hit returns the row as built earlier, header included; the cache is cleared
        // whenever the filtered list changes, so headers stay consistent with their neighbours.
        View cached = viewCache.get(id);
        if (cached == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            cached = inflater.inflate(R.layout.cities_list_item, null);
            String name = filteredCities.get(position).getName(context);

            TextView label = (TextView) cached.findViewById(R.id.city_label);

            // Html.fromHtml renders the <u> tags that filtering inserts, so the matched part of
            // the name is underlined.
            label.setText(Html.fromHtml(name));
            // The header letter comes from the plain name; without this step a name that starts
            // with the highlight would give '<' as its first character.
            String nameWithoutHighlight = name.replace("<u>", "").replace("</u>", "");

            TextView alphabet = (TextView) cached.findViewById(R.id.alphabet);
            // The first row always shows a header with its uppercased first letter.
            if (position == 0) {
                alphabet.setText(String.valueOf(Character.toUpperCase(nameWithoutHighlight.charAt(0))));
            } else {
                String nameBefore = filteredCities.get(position - 1).getName(context).replace("<u>", "").replace("</u>", "");
                // The collator compares the letters, so with PRIMARY strength 'É' and 'E' count as
                // the same letter and no new header appears between them.
                if (!collator.equals(nameBefore.substring(0, 1),
                        nameWithoutHighlight.substring(0, 1))) {
                    String c = String.valueOf(Character.toUpperCase(nameWithoutHighlight.charAt(0)));
                    // In an English locale the header letter is decomposed and its non-ASCII marks
                    // are removed, so 'É' is shown as 'E'.
                    if (Locale.getDefault().getLanguage().equals(Locale.ENGLISH.getLanguage())) {
                        c = Normalizer.normalize(c, Normalizer.Form.NFD);
                        c = c.replaceAll("[^\\p{ASCII}]", "");

                    }
                    alphabet.setText(c);
                } else {
                    // The first letter matches the previous row, so the header is emptied and only
                    // the first city for each letter shows it.
                    alphabet.setText("");
                }
            }
            viewCache.put(id, cached);
        }
        return cached;
    }

    @Override
    public Filter getFilter() {
        // Created on first request and reused for every later filter call.
        if (filter == null) {
            filter = new CityFilter();
        }
        return filter;
    }

    private class CityFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            // A null or empty constraint restores the full list.
            if (constraint != null && constraint.length() > 0) {
                ArrayList<City> newCities = new ArrayList<City>();
                for (int i = 0; i < cities.size(); i++) {
                    // Each name is lowercased, decomposed into base letters plus combining marks,
                    // and stripped of those marks, so 'Düsseldorf' is compared as 'dusseldorf'.
                    String name = cities.get(i).getName(context).toLowerCase();
                    name = Normalizer.normalize(name, Normalizer.Form.NFD);
                    name = name.replaceAll("\\p{InCombiningDiacriticalMarks}+", "");

                    // The typed text goes through the same normalisation, so 'DÜS' becomes 'dus'
                    // and matches the name above.
                    String filterString = constraint.toString().toLowerCase();
                    filterString = Normalizer.normalize(filterString, Normalizer.Form.NFD);
                    filterString = filterString.replaceAll("\\p{InCombiningDiacriticalMarks}+", "");

                    // treat the dotless i as a plain i when matching
                    name = dotlessPattern.matcher(name).replaceAll("i");
                    filterString = dotlessPattern.matcher(filterString).replaceAll("i");

                    // Plain substring match anywhere in the name, not only at its start.
                    if (name.contains(filterString)) {
                        City city = cities.get(i);
                        // The match position in the normalised name is used as an index into the
                        // original name, with the constraint's length: 'dus' found at 0 in
                        // 'dusseldorf' selects 'Düs' from 'Düsseldorf'.
                        int start = name.indexOf(filterString);
                        String highlight = city.getName(context).substring(start, constraint.length() + start);
                        // String.replace underlines every occurrence of the selected text in the
                        // name, not only the first.
                        String newName = city.getName(context).replace(highlight, "<u>" + highlight + "</u>");
                        // Each match becomes a new City built from the original's fields and then
                        // given the underlined name.
                        City newCity = new City(city.getId(), city.getRegionId(), city.getNames(),
                                city.getType(), city.getLatitude(), city.getLongitude(),
                                city.getSpn(), city.getZoom(), city.isRoute());
                        newCity.setName(context, newName);
                        newCities.add(newCity);
                    }
                }
                results.count = newCities.size();
                results.values = newCities;
            } else {
                // With no constraint the full list itself is the result; publishResults copies its
                // entries into filteredCities.
                results.count = cities.size();
                results.values = cities;
            }
            return results;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Runs on the UI thread after performFiltering; clear followed by addAll keeps the
            // same list object that the getters read.
            filteredCities.clear();
            filteredCities.addAll((ArrayList<City>) results.values);
            // Cached rows would still show the previous underline. They are dropped here, on the
            // thread that draws them, so a row drawn while the filter ran is not kept.
            viewCache.clear();
            notifyDataSetChanged();
        }
    }
}
