package cn.lorrolor.emoji;

import android.content.Context;
import android.text.TextUtils;

import cn.lorrolor.utils.base.GlobalUtilFactory;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * 读取表情清单 assets/emoji：每行 "图片名,[编码]"
 */
public class EmojiReadFileUtils {

    private static final String EMOJI_FILE = "emoji";

    public static List<String> getEmojiFile() {
        List<String> list = new ArrayList<>();
        Context context = GlobalUtilFactory.appContext;
        if (context == null) {
            return list;
        }
        InputStream in = null;
        try {
            in = context.getAssets().open(EMOJI_FILE);
            BufferedReader br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            String line;
            while ((line = br.readLine()) != null) {
                line = line.trim();
                if (!TextUtils.isEmpty(line)) {
                    list.add(line);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ignored) {
                }
            }
        }
        return list;
    }
}
