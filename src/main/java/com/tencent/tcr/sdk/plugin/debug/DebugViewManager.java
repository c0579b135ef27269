/*
 * Builds an on-screen debug overlay of styled text views and keeps a static weak reference to a
 * panel. DebugPanel creates seven text views at construction. It lays them out in two rows when
 * the orientation at that moment is landscape, and in one column otherwise. Other code fills the
 * views directly, as DebugViewUpdater does, or through updateLocalEvent and updateSentEvent, which
 * post the text to the UI thread.
 */
package com.tencent.tcr.sdk.plugin.debug;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import com.tencent.component.utils.ThreadUtils;

import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;

@SuppressWarnings("SpellCheckingInspection")
public class DebugViewManager {
    /**
     * Weak, so this static field does not keep a panel and its Context alive; volatile, so a new
     * reference is seen across threads. Readers must handle both a null field and a cleared
     * reference.
     */
    public static volatile WeakReference<DebugPanel> instance;

    @SuppressWarnings("SpellCheckingInspection")
    public static class DebugPanel extends LinearLayout {

        public StyledTextView networkStats;
        public StyledTextView frameStats;
        public StyledTextView serverInfo;
        public StyledTextView codecInfo;
        public LogTextView generalInfo;
        public StyledTextView sentEventView;
        public StyledTextView localEventView;

        /**
         * Millisecond-precision pattern for the Time line written by DebugViewUpdater.
         */
        public final SimpleDateFormat timeFormat =
            new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

        public static final int DEFAULT_STATE = View.VISIBLE;

        /**
         * Builds all child views at once, so the layout reflects the orientation when the panel is
         * constructed.
         */
        public DebugPanel(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);

            initViews();
        }

        /**
         * Like every field initializer, this is set before the constructor body runs despite its
         * position. It shows at most three decimals with no trailing zeros, e.g. 1.5 prints "1.5"
         * and 0.12345 prints "0.123".
         */
        @NonNull
        public final DecimalFormat numberFormat = new DecimalFormat("#.###");

        /**
         * Uses the default locale and appends a newline, so concatenated calls give one line each;
         * e.g. ("RTT: %sms", 40) gives "RTT: 40ms\n".
         */
        public static String formatLine(String format, Object ... args) {
            String formatted = String.format(format, args);
            return formatted + "\n";
        }

        /**
         * Posting to the UI thread lets callers on any thread set the text; the view field is read
         * only when the Runnable runs.
         */
        private void setLocalEventMsg(final String msg) {
            ThreadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    localEventView.setText(msg);
                }
            });
        }

        /**
         * Same UI-thread posting as setLocalEventMsg.
         */
        private void setSentEventText(final String text) {
            ThreadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    sentEventView.setText(text);
                }
            });
        }

        /**
         * Creates the public views, so it must run before they are used. A second call creates
         * fresh views and adds another layout below the first.
         */
        public final void initViews() {
            setGravity(Gravity.START | Gravity.TOP);
            setOrientation(VERTICAL);

            serverInfo = new StyledTextView(getContext(), null);
            generalInfo = new LogTextView(getContext(), null);
            codecInfo = new StyledTextView(getContext(), null);
            sentEventView = new StyledTextView(getContext(), null);
            localEventView = new StyledTextView(getContext(), null);
            frameStats = new StyledTextView(getContext(), null);
            networkStats = new StyledTextView(getContext(), null);

            // Landscape gets a top row, made of an info column on the left and an event column on
            // the right, plus a bottom stats row. Any other orientation gets a single vertical
            // column.
            final int orientation = getResources().getConfiguration().orientation;
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                LinearLayout linearLayout = new LinearLayout(getContext());
                linearLayout.setLayoutParams(new LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT));
                linearLayout.setOrientation(HORIZONTAL);

                LinearLayout leftLayout = new LinearLayout(getContext());
                leftLayout.setOrientation(VERTICAL);

                // shared by the left column and the bottom row
                LayoutParams layoutParams = new LayoutParams(
                    LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);
                generalInfo.setLayoutParams(layoutParams);
                leftLayout.addView(generalInfo);

                serverInfo.setLayoutParams(layoutParams);
                leftLayout.addView(serverInfo);

                codecInfo.setLayoutParams(layoutParams);
                leftLayout.addView(codecInfo);
                // The params object is shared, so this TOP|LEFT gravity also lands on the info
                // views and, later, on frameStats and networkStats.
                layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
                leftLayout.setLayoutParams(layoutParams);

                linearLayout.addView(leftLayout);

                LinearLayout rightLayout = new LinearLayout(getContext());
                rightLayout.setOrientation(VERTICAL);
                // These views get no explicit params, so the vertical LinearLayout's defaults
                // apply: match-parent width and wrap-content height.
                rightLayout.addView(sentEventView);
                rightLayout.addView(localEventView);
                LayoutParams rightParams = new LayoutParams(
                    LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);
                rightParams.gravity = Gravity.TOP | Gravity.RIGHT;
                rightLayout.setLayoutParams(rightParams);
                linearLayout.addView(rightLayout);

                // The top row is added before the bottom row, so the frame and network stats sit
                // beneath the info and events.
                addView(linearLayout);

                LinearLayout bottomLayout = new LinearLayout(getContext());
                bottomLayout.setLayoutParams(new LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT));
                bottomLayout.setOrientation(HORIZONTAL);
                frameStats.setLayoutParams(layoutParams);
                bottomLayout.addView(frameStats);

                networkStats.setLayoutParams(layoutParams);
                bottomLayout.addView(networkStats);

                addView(bottomLayout);
            } else {
                // One params object serves every child and the column itself; event lines come
                // first and frame stats last.
                LayoutParams layoutParams = new LayoutParams(
                    LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);
                LinearLayout linearLayout = new LinearLayout(getContext());
                linearLayout.setOrientation(VERTICAL);
                generalInfo.setLayoutParams(layoutParams);
                serverInfo.setLayoutParams(layoutParams);
                codecInfo.setLayoutParams(layoutParams);
                localEventView.setLayoutParams(layoutParams);
                sentEventView.setLayoutParams(layoutParams);
                networkStats.setLayoutParams(layoutParams);
                frameStats.setLayoutParams(layoutParams);
                linearLayout.setLayoutParams(layoutParams);
                linearLayout.addView(localEventView);
                linearLayout.addView(sentEventView);
                linearLayout.addView(generalInfo);
                linearLayout.addView(serverInfo);
                linearLayout.addView(codecInfo);
                linearLayout.addView(networkStats);
                linearLayout.addView(frameStats);
                addView(linearLayout);
            }
        }

        /**
         * Static helpers for callers that hold a panel, e.g. from instance; a null view throws
         * NullPointerException.
         */
        public static void updateLocalEvent(DebugPanel view, String msg) {
            view.setLocalEventMsg(msg);
        }

        public static void updateSentEvent(DebugPanel view, String msg) {
            view.setSentEventText(msg);
        }
    }
}
