/*
 * Reads a raw resource or a file in the app's files folder into one string, both through
 * readLines, which joins the lines with nothing between them.
 */
package jaltezo.facebook.lite.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

public class StringUtils {

    /**
     * @return the text of a raw resource, its line breaks dropped so that it fits in a JS string
     */
    public static String readRawFile(int resId, Context context) {
        return readLines(context.getResources().openRawResource(resId));
    }

    /**
     * @return the text of a file in the app's files folder, its line breaks dropped, or "" when there is none
     */
    public static String readInternalFile(String fileName, Context context) {
        File file = new File(context.getFilesDir(), fileName);
        if (!file.exists())
            return "";
        try {
            // FileInputStream throws FileNotFoundException when an existing path can't be opened,
            // such as a folder of that name, and that case also yields "".
            return readLines(new FileInputStream(file));
        } catch (IOException e) {
            return "";
        }
    }

    private static String readLines(InputStream is) {
        StringBuilder text = new StringBuilder();
        // Closing the scanner closes the stream for both callers; nextLine strips each line end,
        // so "x = 1;\ny = 2;" reads as "x = 1;y = 2;".
        try (Scanner scanner = new Scanner(is, "UTF-8")) {
            while (scanner.hasNextLine())
                text.append(scanner.nextLine());
        }
        return text.toString();
    }
}
