/* Stand-in for the floating view library's listener, which no registry here serves. */
package jp.co.recruit_lifestyle.android.floatingview;

public interface FloatingViewListener {
    /** A floating view was dropped on the trash. */
    void onFinishFloatingView();
}
