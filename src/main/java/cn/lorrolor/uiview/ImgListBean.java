package cn.lorrolor.uiview;

import java.io.Serializable;

/**
 * 图片浏览列表中的一张图片
 * <p>
 * Equal by id, so adding the same message's picture again to the list's set does not repeat it.
 */
public class ImgListBean implements Serializable {
    private String id;
    private String localPath;
    private String remotePath;

    public ImgListBean(String id, String localPath, String remotePath) {
        this.id = id;
        this.localPath = localPath;
        this.remotePath = remotePath;
    }

    public String getId() {
        return id;
    }

    public String getLocalPath() {
        return localPath;
    }

    public String getRemotePath() {
        return remotePath;
    }

    /**
     * Equality uses the id alone, so two beans with the same id but different paths are equal, and
     * two null ids are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ImgListBean)) {
            return false;
        }
        String other = ((ImgListBean) o).id;
        return id == null ? other == null : id.equals(other);
    }

    @Override
    public int hashCode() {
        // Must stay consistent with equals: the same id gives the same hash, and a null id hashes
        // to 0.
        return id == null ? 0 : id.hashCode();
    }
}
