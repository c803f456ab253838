// Stand-in for the Android support library's DrawerLayout (outside library; some members obfuscated):
// a FrameLayout whose children with a horizontal layout_gravity (start/end) are drawers, hidden while
// closed and drawn over the content while open. A touch on the content closes an open drawer.
package android.support.v4.widget;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class DrawerLayout extends FrameLayout {
    public static final int LOCK_MODE_LOCKED_CLOSED = 1;
    /** shadow from elevation (API 21 on): callers then leave m_2 and a() unused */
    public static final boolean c = Build.VERSION.SDK_INT >= 21;
    /** shadow drawable for the start drawer */
    public Drawable m_2;
    private DrawerListener listener;

    public DrawerLayout(Context context) {
        super(context);
    }

    public DrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        for (int n = 0; n < getChildCount(); n++)
            if (gravity(getChildAt(n)) != 0) getChildAt(n).setVisibility(GONE);
    }

    /** Gravity.LEFT or RIGHT for a drawer's layout gravity, else 0 */
    private int side(int gravity) {
        int side = Gravity.getAbsoluteGravity(gravity, getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK;
        return gravity != -1 && (side == Gravity.LEFT || side == Gravity.RIGHT) ? side : 0;
    }

    private int gravity(View child) {
        return side(((LayoutParams) child.getLayoutParams()).gravity);
    }

    /** resolveShadowDrawables(): the stand-in draws no shadow */
    public void a() {
    }

    /** findDrawerWithGravity */
    public View a(int gravity) {
        for (int n = 0; n < getChildCount(); n++)
            if (gravity(getChildAt(n)) == side(gravity)) return getChildAt(n);
        return null;
    }

    /** isDrawerVisible */
    public static boolean f(View drawer) {
        return drawer.getVisibility() == VISIBLE;
    }

    /** openDrawer(START) */
    public void b() {
        View drawer = a(Gravity.START);
        drawer.setVisibility(VISIBLE);
        if (listener != null) listener.onDrawerOpened(drawer);
    }

    /** closeDrawer(START) */
    public void c() {
        e(a(Gravity.START));
    }

    /** isDrawerOpen(START) */
    public boolean d() {
        return f(a(Gravity.START));
    }

    /** closeDrawer(drawer) */
    public void e(View drawer) {
        if (drawer.getVisibility() == GONE) return;
        drawer.setVisibility(GONE);
        if (listener != null) listener.onDrawerClosed(drawer);
    }

    public void setDrawerListener(DrawerListener listener) {
        this.listener = listener;
    }

    /** LOCK_MODE_LOCKED_CLOSED closes the drawers; the caller then stops opening them */
    public void setDrawerLockMode(int lockMode) {
        if (lockMode == LOCK_MODE_LOCKED_CLOSED)
            for (int n = 0; n < getChildCount(); n++)
                if (gravity(getChildAt(n)) != 0) e(getChildAt(n));
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() != MotionEvent.ACTION_DOWN) return false;
        boolean closed = false;
        Rect bounds = new Rect();
        for (int n = 0; n < getChildCount(); n++) {
            View child = getChildAt(n);
            child.getHitRect(bounds);
            if (gravity(child) != 0 && f(child) && !bounds.contains((int) event.getX(), (int) event.getY())) {
                e(child);
                closed = true;
            }
        }
        return closed;
    }

    public interface DrawerListener {
        default void onDrawerOpened(View drawerView) {
        }

        default void onDrawerClosed(View drawerView) {
        }
    }
}
