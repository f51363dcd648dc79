/*
 * Holds one cell of the emoji panel: the drawable resource id that EmojiAdapter draws, the code
 * text and the image name. An id of 0 marks a blank cell.
 */
package cn.lorrolor.emoji;

/**
 * 表情面板中的一个表情
 */
public class ChatEmojiBody {
    /**
     * 表情图片资源ID，0 表示空位
     */
    private int id;
    /**
     * 表情编码，如 "[微笑]"，空表示空位或删除键
     */
    private String character;
    /**
     * 表情图片名
     */
    private String faceName;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getCharacter() {
        return character;
    }

    public void setCharacter(String character) {
        this.character = character;
    }

    public void setFaceName(String faceName) {
        this.faceName = faceName;
    }
}
