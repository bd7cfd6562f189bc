package com.yandex.auth.ui.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;

import com.yandex.auth.R;

/**
 * Улучшеная {@link android.widget.Gallery} для авторизации
 * Особенности:
 * <ol>
 *     <li>Требует в качестве потомка единственный ViewGroup, содержащий все дочерние View.</li>
 *     <li>Требует, что бы все дочерние View имели одинаковую ширину.</li>
 *     <li>Позволяет проскроллить галлерею в заданный дочерний элемент по индексу.</li>
 *     <li>В случае приблизительного (неточного) скролла - позиционирует ViewGroup так, что бы
 *     центр ближайшего View совпал с центром галлереи.</li>
 *     <li>Опционально имеет возможность вести себя как CoverFlow (см.coverMode)</li>
 * </ol>
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class AccountGalleryView extends HorizontalScrollView {
    /**
     * The single child ViewGroup. It is null until the first pre-draw, and HierarchyListener
     * resets it to null on child changes.
     */
    ViewGroup content;
    /**
     * Width in px shared by every child. 0 means not measured yet.
     */
    float itemWidth;
    /**
     * A scroll requested before layout. onDraw runs it once laid out, and only the latest request
     * is kept.
     */
    Runnable pendingAction;
    private Runnable settleRunnable;
    private ScrollListener listener;
    private int currentIndex;
    private boolean coverMode = true;
    private float maxZoomFactor = 2f;
    private ValueAnimator scrollAnimator;
    /**
     * The scrollX when a settle was scheduled. The settle only happens if this is unchanged 20 ms
     * later.
     */
    int settleStartX;

    public AccountGalleryView(Context context) {
        this(context, null);
    }

    public AccountGalleryView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public AccountGalleryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Инициализация
     */
    private void init() {
        // Guarded so the settle runnable and pre-draw listener are created at most once per view.
        if (settleRunnable == null) {
            settleRunnable = new SettleRunnable(this);
            setOverScrollMode(OVER_SCROLL_NEVER);
            setSmoothScrollingEnabled(true);
            ViewTreeObserver observer = getViewTreeObserver();
            if (observer != null) {
                observer.addOnPreDrawListener(new PreDrawListener(this));
            }
        }
    }

    /**
     * Планирует через 20 мс(!) выравнивание текущего скролла. Выравнивание означает что текущее
     * View будет под центром галлереи. Если текущий скролл за время выравнивания изменился,
     * выравнивание не произойдет
     */
    final void scheduleSettle() {
        settleStartX = getScrollX();
        postDelayed(settleRunnable, 20);
    }

    /**
     * Мгновенно скроллит к дочернему View с заданным индексом. Если такого View нет, ничего не
     * делает. Если ViewGroup еще не раслкадодена, скролл отложится до того, как станет известна
     * ширина элементов.
     * @param index Индекс дочерние View, в который нужно проскроллить
     */
    public final void scrollToItem(int index) {
        // Negative indexes are ignored. Indexes past the end are ignored because getChildAt
        // returns null.
        if (index >= 0) {
            if (!isGalleryLaidOut()) {
                pendingAction = new ScrollToItemRunnable(this, index);
            } else {
                pendingAction = null;

                View child = content.getChildAt(index);
                if (child != null) {
                    final int x = childScrollX(child);
                    scrollTo(x, 0);
                    // Set before the redraw, so onDraw sees no change and a programmatic jump
                    // never fires onIndexChanged.
                    currentIndex = index;
                    invalidate();
                }
            }
        }
    }

    /**
     * Анимирует {@link android.widget.HorizontalScrollView} к дочернему View с заданным индексом.
     * Если такого View нет, ничего не делает. Если ViewGroup еще не раслкадодена, скролл
     * отложится до того, как станет известна ширина элементов.
     * @param index Индекс дочерние View, в который нужно проскроллить
     */
    public final void smoothScrollToItem(int index) {
        if (index >= 0) {
            if (!isGalleryLaidOut()) {
                pendingAction = new SmoothScrollToItemRunnable(this, index);
            } else {
                pendingAction = null;
                View child = content.getChildAt(index);
                if (child != null) {
                    int x = childScrollX(child);
                    // An earlier animation still running is cancelled, so it neither moves
                    // scrollX any further nor reports its settle.
                    if (scrollAnimator != null) {
                        scrollAnimator.cancel();
                    }
                    // Within 5 px, jump directly and report the settle at once, because no
                    // animator exists to report it.
                    if (Math.abs(x - getScrollX()) <= 5) {
                        scrollTo(x, 0);
                        notifyIndexSettled();
                        invalidate();
                    } else {
                        // ObjectAnimator drives setScrollX through the "scrollX" property.
                        ValueAnimator animator = ObjectAnimator.ofInt(this, "scrollX", getScrollX(), x);
                        animator.setDuration(350);
                        animator.setInterpolator(new AccelerateDecelerateInterpolator());
                        // A new listener per animation keeps each animation's cancelled flag
                        // separate.
                        animator.addListener(new CancelTrackingListener());
                        animator.start();
                        // Kept so that the next ACTION_DOWN or smooth scroll can cancel it.
                        scrollAnimator = animator;
                    }
                }
            }
        }
    }

    /**
     * Получить X координату центра View относительно начала ViewGroup. Если ViewGroup не
     * раслкадована или не имеет дочерних элементов, результат не определен.
     */
    private int getCenterX() {
        // The centre of the visible area in content coordinates. Width 400 and scrollX 120 give
        // 320.
        return getScrollX() + getWidth() / 2;
    }

    /**
     * Получить X скролла, чтобы слева и справа от дочернего View заданной ширины было одинаковое
     * количество отступов
     * @param child Дочерний View
     */
    private int childScrollX(View child) {
        // Centres the child in the viewport. With child x 500, child width 100 and gallery width
        // 400: 500 - 200 + 50 = 350, and the viewport centre is then 550, the child's centre.
        return (int) (child.getX() - getWidth() / 2f + child.getWidth() / 2f);
    }

    /**
     * Получить индекс дочерего View, который находится под центром View
     * @see AccountGalleryView#getCenterX()
     */
    final int getCurrentIndex() {
        // Assumes equal-width children placed back to back after the left padding. With padding
        // 150, width 100 and centre 300: (300 - 150) / 100 = 1. The int cast truncates toward
        // zero.
        return (int) ((getCenterX() - content.getPaddingLeft()) / itemWidth);
    }

    /**
     * Определяет отменяется ли текущая анимация. Нужно, чтобы тот кто анимирует прокрутку мог
     * узнать завершилась или анимация или была отменена
     */
    final class CancelTrackingListener extends AnimatorListenerAdapter {
        /**
         * Animator calls onAnimationEnd after a cancel as well, so this flag tells the two apart.
         */
        private boolean cancelled = false;
        private AccountGalleryView gallery = AccountGalleryView.this;

        @Override
        public final void onAnimationCancel(Animator animation) {
            super.onAnimationCancel(animation);
            cancelled = true;
        }

        @Override
        public final void onAnimationEnd(Animator animation) {
            super.onAnimationEnd(animation);
            if (!cancelled) {
                gallery.notifyIndexSettled();
            }
        }
    }

    /**
     * При касании отменяет текущую анимацию прокрутки, а при отпускании планирует выравнивание
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (scrollAnimator != null) {
                    scrollAnimator.cancel();
                }
                // A touch takes over from any running animation, so the settle it would have
                // reported is dropped.
                scrollAnimator = null;
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // Settling needs measured items to align to.
                if (isGalleryLaidOut() && content.getChildCount() > 0) {
                    scheduleSettle();
                }
                break;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Отрисовка
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (isGalleryLaidOut() && content.getChildCount() != 0) {
            if (pendingAction != null) {
                pendingAction.run();
            }
            // Computed on every draw, so onIndexChanged fires as the centre crosses item
            // boundaries during a scroll.
            final int index = getCurrentIndex();
            if (index != currentIndex) {
                currentIndex = index;
                if (this.listener != null) {
                    this.listener.onIndexChanged(currentIndex);
                }
            }

            if (coverMode) {
                final int childCount = content.getChildCount();
                final float centerX = getCenterX();
                float itemCenterX;
                float distance;
                float factor;
                for (int i = 0; i < childCount; i++) {
                     View view = content.getChildAt(i);
                     itemCenterX = view.getX() + itemWidth / 2f;
                     distance = Math.abs(centerX - itemCenterX);
                     if (distance >= itemWidth) {
                         factor = 1f;
                     } else {
                         // Linear zoom from maxZoomFactor at the centre down to 1 at one item
                         // width away. With max 2, width 100 and distance 25: 2 - 25 * 1 / 100 =
                         // 1.75.
                         factor = maxZoomFactor - distance * (maxZoomFactor - 1) / itemWidth;
                     }
                     // Every child must contain an ImageView with id amAvatarImageView.
                     ImageView imageView = (ImageView) view.findViewById(R.id.amAvatarImageView);
                     imageView.setScaleX(factor);
                     imageView.setScaleY(factor);
                }
            }
        }
    }

    /**
     * Reports currentIndex as last computed in onDraw.
     */
    private void notifyIndexSettled() {
        if (this.listener != null) {
            this.listener.onIndexSettled(this.currentIndex);
        }
    }

    /**
     * Устанавливает значение, на которое могут увеличиваться элементы в режиме coverflow
     * @param factor Величина увеличения. Минимум равно 1.0
     */
    public void setMaxZoomFactor(float factor) {
        // A value of 1 leaves every item at normal size.
        if (factor < 1) {
            throw new IllegalArgumentException("Max zoom factor should be more or equal 1.0");
        }
        this.maxZoomFactor = factor;
    }

    /**
     * Включает coverflow режим, если переданно true. Он позволяет увеличивать активный элемент в
     * зависимости от его положения.
     * @param enable Включить или нет
     */
    public void setEnableCoverMode(boolean enable) {
        this.coverMode = enable;
    }

    /**
     * Устанавливает слушатель событий
     * @param listener Слушатель
     */
    public void setListener(ScrollListener listener) {
        this.listener = listener;
    }

    private boolean isGalleryLaidOut() {
        // Both conditions are needed before any index or scroll position can be computed.
        return (content != null) && (itemWidth != 0);
    }

    /**
     * Интерфейс для получения текущей позиции скролла
     */
    public interface ScrollListener {
        void onIndexChanged(int newIndex);
        void onIndexSettled(int trueIndex);
    }
}
