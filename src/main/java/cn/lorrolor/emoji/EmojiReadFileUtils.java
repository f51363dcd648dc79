package cn.lorrolor.emoji;

import android.content.Context;

import cn.lorrolor.utils.base.GlobalUtilFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * 读取表情文件
 * <p>
 * The emoji table is the asset file {@value #EMOJI_FILE}: one "drawableName,[code]" line per
 * emoji, in panel order. Blank lines and lines without a comma are skipped.
 */
public class EmojiReadFileUtils {
    public static final String EMOJI_FILE = "nt_emoji.txt";

    public static List<String> getEmojiFile() {
        List<String> list = new ArrayList<>();
        Context context = GlobalUtilFactory.appContext;
        // Without an app context, an empty list is returned and no asset is opened.
        if (context == null) {
            return list;
        }
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(context.getAssets().open(EMOJI_FILE), "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                // Lines are trimmed first. The comma must not be the first character, so both
                // ",[x]" and lines without a comma are skipped.
                if (line.indexOf(',') > 0) {
                    list.add(line);
                }
            }
        } catch (IOException e) {
            // A missing asset or a read error returns whatever lines were read before it, possibly
            // none.
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return list;
    }
}
