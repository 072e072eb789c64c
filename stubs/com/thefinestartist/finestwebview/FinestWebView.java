/*
 * Stand-in for the in-app browser library: a Builder with the calls the app makes, which opens
 * FinestWebViewActivity on the url, its bar in the given colours, with the given transitions.
 */
package com.thefinestartist.finestwebview;

import android.content.Context;
import android.content.Intent;

public class FinestWebView {

    public static class Builder {

        private final Context context;
        private final Intent intent;

        public Builder(Context context) {
            this.context = context;
            intent = new Intent(context, FinestWebViewActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        /** options this stand-in does not draw */
        public Builder a(boolean option) {
            // The option is dropped, as in b, c, d and f, whereas the library's builder keeps each
            // option it is given.
            return this;
        }

        public Builder b(boolean option) {
            return this;
        }

        public Builder c(boolean option) {
            return this;
        }

        public Builder d(boolean option) {
            return this;
        }

        /** the bar's colour */
        public Builder a(int color) {
            intent.putExtra("bar_color", color);
            return this;
        }

        /** the status bar's colour */
        public Builder b(int color) {
            intent.putExtra("status_bar_color", color);
            return this;
        }

        /** the title's colour resource */
        public Builder d(int colorRes) {
            intent.putExtra("title_color_res", colorRes);
            return this;
        }

        /** the divider's colour resource */
        public Builder e(int colorRes) {
            intent.putExtra("divider_color_res", colorRes);
            return this;
        }

        /** the progress bar's colour resource, which this stand-in does not draw */
        public Builder f(int colorRes) {
            return this;
        }

        /** the divider's height in pixels */
        public Builder g(int height) {
            intent.putExtra("divider_height", height);
            return this;
        }

        /** the open and close transitions */
        public Builder a(int openEnter, int openExit, int closeEnter, int closeExit) {
            intent.putExtra("anims", new int[]{openEnter, openExit, closeEnter, closeExit});
            return this;
        }

        /** opens the url */
        public void a(String url) {
            context.startActivity(intent.putExtra("url", url));
        }
    }
}
