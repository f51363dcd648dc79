/*
 * Turns chat text into styled text by replacing bracketed codes with emoji images and by
 * optionally coloring attached data. initEmotionFunction must run first. It loads the
 * code-to-drawable-name map from EmojiReadFileUtils, builds the emoji list split into picker
 * pages, and computes the static inSampleSize that sizes every image. getExpressionString then
 * scans the text with a bracket pattern and places ImageSpans on codes found in the map. State
 * lives on one lazily created instance.
 */
package cn.lorrolor.emoji;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;

import cn.lorrolor.uiview.NPhoneEmoji;

import com.lorrolor.xnchatui.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 表情
 */
@SuppressWarnings("unused")
public class XNEmotion {
    private static XNEmotion mXNEmotion;

    public static XNEmotion getInstance() {
        if (mXNEmotion == null) {
            mXNEmotion = new XNEmotion();
        }
        return mXNEmotion;
    }

    /**
     * 表情图片缩放比例，初始化时按屏幕尺寸计算
     **/
    public static float inSampleSize = 0;

    /**
     * Each picker page holds this many emojis before getData appends the delete entry, which gives
     * 21 items per page.
     */
    private final int pageSize = 20;
    /**
     * Maps a bracketed code, exactly as it appears in the second field of an emoji file entry, to
     * the drawable name from its first field.
     */
    private HashMap<String, String> emojiMap = new HashMap<>();

    public List<ChatEmojiBody> emojis = new ArrayList<>();
    public List<List<ChatEmojiBody>> emojiLists = new ArrayList<>();
    /**
     * Guards initEmotionFunction so that parsing and the size calculation run once.
     */
    public boolean toLoadFace = true;
    private int screenWidth;
    private int screenHeight;

    private XNEmotion() {
    }

    public SpannableStringBuilder getExpressionString(Context context, String content, String expressionDate) {
        SpannableStringBuilder ssb = new SpannableStringBuilder(content);
        if (expressionDate != null && expressionDate.trim().length() != 0) {
            boolean isEquals = content.contains(expressionDate);
            if (isEquals) {
                // Colors from the first occurrence of expressionDate up to the next space.
                // Example: content "hi ab12 ok" with expressionDate "ab" gives ex "ab12", colored
                // from index 3 to 7.
                String ex = content.substring(content.indexOf(expressionDate));
                if (ex.contains(" ")) {
                    ex = ex.substring(0, ex.indexOf(" "));
                }
                //如果是附带数据的消息，讲附带数据内容使用蓝色标记
                ssb.setSpan(new ForegroundColorSpan(0xff0000ff), content.indexOf(ex), content.indexOf(ex) + ex.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            }
        }
        // Emoji replacement then runs on the same builder, so the color span and the image spans
        // combine.
        getExpressionString(context, ssb);
        return ssb;
    }

    /**
     * 显示表情
     *
     * @param context
     * @param content
     * @return
     */

    public SpannableStringBuilder getExpressionString(Context context, String content) {
        String decode = NPhoneEmoji.decode(content);
        return getExpressionString(context, decode, null);
    }

    public SpannableStringBuilder getExpressionString(Context context, SpannableStringBuilder ssb) {
        if (ssb != null) {
            // Matches '[' followed by one or more characters other than ']' and then ']', e.g.
            // "[abc]". Only matches that are keys in emojiMap become images.
            String zhengze = "\\[[^\\]]+\\]";
            Pattern sinaPatten = Pattern.compile(zhengze, Pattern.CASE_INSENSITIVE);
            try {
                dealExpression(context, ssb, sinaPatten, 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        return ssb;
    }

    /**
     * True for any bracketed text, whether or not it is a known emoji code.
     */
    public boolean isEmotion(String msg) {
        String zhengze = "\\[[^\\]]+\\]";
        Pattern sinaPatten = Pattern.compile(zhengze, Pattern.CASE_INSENSITIVE);
        Matcher matcher = sinaPatten.matcher(msg);
        return matcher.find();
    }

    /**
     * 添加图片
     *
     * @param context
     * @param resId
     * @param source
     * @return
     */
    public static SpannableString addFace(Context context, int resId, String source) {
        if (TextUtils.isEmpty(source)) {
            return null;
        }
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resId);
        // The target size is the decoded bitmap scaled by inSampleSize, less 4 pixels. A 60-pixel
        // square with inSampleSize 0.5 becomes 26 pixels. initEmotionFunction must have set
        // inSampleSize, since at its initial 0 the size would be negative.
        bitmap = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getHeight() * inSampleSize) - 4,
                (int) (bitmap.getWidth() * inSampleSize) - 4, true);
        ImageSpan imageSpan = new ImageSpan(context, bitmap);
        SpannableString spannableString = new SpannableString(source);
        spannableString
                .setSpan(imageSpan, 0, source.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableString;
    }

    /**
     * 对spanableString进行正则判断，如果符合要求，则以表情图片代替
     */
    private void dealExpression(Context context, SpannableStringBuilder ssb, Pattern patten, int start) {
        // Handles one match per call. After placing a span it recurses from the match end and
        // breaks, so each call rescans from the start of the text and skips earlier matches
        // through start. Example: in "a[x]b[y]", once "[x]" gets its span at 1..4, the call with
        // start 4 skips "[x]" and handles "[y]".
        Matcher matcher = patten.matcher(ssb);
        while (matcher.find()) {
            String key = matcher.group();
            // 跳过起始位置之前的匹配
            if (matcher.start() < start) {
                continue;
            }
            String value = emojiMap.get(key);
            if (TextUtils.isEmpty(value)) {
                continue;
            }
            // Turns the mapped name into a drawable id; 0 means no such resource, and the code
            // stays as text.
            int resId = context.getResources().getIdentifier(value, "drawable", context.getPackageName());
            // 通过上面匹配得到的字符串来生成图片资源id
            if (resId == 0) {
                continue;
            }
            Drawable drawable = context.getResources().getDrawable(resId);
            // Sized from the drawable's minimum height times inSampleSize and made square.
            int size = (int) (drawable.getMinimumHeight() * inSampleSize);
            drawable.setBounds(0, 0, size, size);
            ImageSpan imageSpan = new ImageSpan(drawable);// 用一个ImageSpan来包装表情图片
            int end = matcher.start() + key.length();// 计算该图片名字的长度，也就是要替换的字符串的长度
            ssb.setSpan(imageSpan, matcher.start(), end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);// 将该图片替换字符串中规定的位置中
            if (end < ssb.length()) {// 如果整个字符串还未验证完，则继续。。
                dealExpression(context, ssb, patten, end);
            }
            break;
        }
    }

    /**
     * 表情数据初始化
     */
    public void initEmotionFunction(Context context) {
        if (toLoadFace) {
            ParseData(EmojiReadFileUtils.getEmojiFile(), context);
            setScreen(context);
            calculateEmojiSize();
            toLoadFace = false;
        }
    }

    /**
     * 获取屏幕宽高（按竖屏方向，宽取较小值）
     *
     * @param context
     */
    @SuppressWarnings("deprecation")
    private void setScreen(Context context) {
        if (context == null) {
            return;
        }
        try {
            screenWidth = context.getResources().getDisplayMetrics().widthPixels;
            screenHeight = context.getResources().getDisplayMetrics().heightPixels;

            if (screenWidth > screenHeight) {
                // XOR swap, so screenWidth holds the shorter side, as in portrait, whatever the
                // current orientation.
                screenWidth = screenWidth ^ screenHeight;
                screenHeight = screenWidth ^ screenHeight;
                screenWidth = screenWidth ^ screenHeight;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 计算图片应该缩小的倍数
     */
    private void calculateEmojiSize() {
        // Compares the screen against an 800x1280 portrait reference and keeps the larger ratio. A
        // ratio below 1 becomes the scale; otherwise the scale is fixed at 0.6666667. Example:
        // 480x800 gives 0.6 and 0.625, so inSampleSize is 0.625; 720x1280 gives 0.9 and 1.0, so it
        // is 0.6666667.
        float inSampleHeight = screenHeight / 1280.0F;
        float inSampleWidth = screenWidth / 800.0F;
        inSampleHeight = inSampleHeight > inSampleWidth ? inSampleHeight : inSampleWidth;
        inSampleSize = inSampleHeight < 1.0F ? inSampleHeight : 0.6666667F;
    }

    /**
     * 解析表情文件，建立表情编码与图片的映射并分页
     *
     * @param data    表情文件
     * @param context 上下文
     */
    private void ParseData(List<String> data, Context context) {
        if (data == null || context == null) {
            return;
        }
        try {
            for (String entry : data) {
                // Each entry is "name,code". An entry without a comma throws, and the catch then
                // stops parsing the rest. emojiMap gets every entry, but emojis gets only those
                // whose drawable exists.
                String[] text = entry.split(",");
                String fileName = text[0];
                emojiMap.put(text[1], fileName);
                int resID = context.getResources().getIdentifier(fileName, "drawable", context.getPackageName());
                if (resID != 0) {
                    ChatEmojiBody emojEentry = new ChatEmojiBody();
                    emojEentry.setId(resID);
                    emojEentry.setCharacter(text[1]);
                    emojEentry.setFaceName(fileName);
                    emojis.add(emojEentry);
                }
            }
            // Integer division happens before adding 0.1, so this is size/20 + 1; e.g. 45 emojis
            // give 2 + 1 = 3 pages.
            int pageCount = (int) Math.ceil(emojis.size() / pageSize + 0.1);
            for (int i = 0; i < pageCount; i++) {
                emojiLists.add(getData(i));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 分页，给表情末尾添加上删除按钮
     *
     * @param page 当前页
     * @return 添加删除按钮的List
     */
    private List<ChatEmojiBody> getData(int page) {

        int startIndex = page * pageSize;
        int endIndex = startIndex + pageSize;

        if (endIndex > emojis.size()) {
            endIndex = emojis.size();
        }
        // Copies the slice, so the padding below does not alter emojis.
        List<ChatEmojiBody> list = new ArrayList<>(emojis.subList(startIndex, endIndex));
        // Pads a short last page with empty entries up to 20, so the size check below always
        // passes and every page ends with the delete icon.
        if (list.size() < pageSize) {
            for (int i = list.size(); i < pageSize; i++) {
                ChatEmojiBody object = new ChatEmojiBody();
                list.add(object);
            }
        }
        if (list.size() == pageSize) {
            ChatEmojiBody object = new ChatEmojiBody();
            object.setId(R.drawable.nt_emoji_del_icon);
            list.add(object);
        }
        return list;
    }
}
