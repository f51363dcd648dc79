/*
 * Shows each ImgListBean as a zoomable PhotoView page inside a DragDismissLayout, inflating a
 * fresh page in instantiateItem and removing it in destroyItem. Each image is loaded through
 * ImageShow from the bean's local and remote paths, with a default drawable shown while loading
 * and on error. Taps and long presses go to the optional ImgPagerClicklistener. The rectangle
 * passed to the six-argument constructor is handed to every page's DragDismissLayout.
 */
package cn.lorrolor.picture.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.lorrolor.uiview.ImgListBean;
import cn.lorrolor.uiview.dragdismisslayout.DragDismissLayout;
import cn.lorrolor.utils.imageutil.ImageShow;
import cn.lorrolor.utils.photoview.PhotoView;
import cn.lorrolor.utils.photoview.PhotoViewAttacher;

import com.lorrolor.xnchatui.R;

import java.util.List;

public class ViewPagerImagedapter extends PagerAdapter {
    Context mContext;
    private List<ImgListBean> mList;
    private ImgPagerClicklistener imgPagerClicklistener;

    /**
     * Target rectangle for each page's DragDismissLayout; all four stay 0 when the two-argument
     * constructor is used.
     */
    private int x,y,width,height;
    private View savaImg;





    public ViewPagerImagedapter(Context context, List<ImgListBean> list){
        mContext=context;
        mList=list;}

    public ViewPagerImagedapter(Context context, List<ImgListBean> list,int x,int y,int width,int height){
        mContext=context;
        mList=list;
        this.x=x;
        this.y=y;
        this.width=width;
        this.height=height;
    }


    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public boolean isViewFromObject(View arg0, Object arg1) {
        // The object returned by instantiateItem is the inflated page root itself, so identity
        // comparison is enough.
        return arg0 == arg1;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // attachToRoot is false because the page is attached explicitly with addView below;
        // inflating with true and then adding it again would throw, since the view would already
        // have a parent.
        View view= LayoutInflater.from(mContext).inflate(R.layout.nt_item_viewpager_imageview,container,false);
        PhotoView photoView=view.findViewById(R.id.item_viewpager_img_cover);
        DragDismissLayout dragDismissLayout = view.findViewById(R.id.item_viewpager_dragDismiss);
        final ImgListBean imgListBean=mList.get(position);

        ImageShow.getInstance(mContext).DisplayImage(ImageShow.IMAGE_BIG, imgListBean.getLocalPath(), imgListBean.getRemotePath(), photoView, null,R.drawable.nt_pic_download_default,R.drawable.nt_pic_download_default,false,null);

        final View view1 = view;
        // The long press reports the whole page root (view1), not only the PhotoView, together
        // with the bean; returning false leaves the event unconsumed.
        photoView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if(imgPagerClicklistener!=null){
                    imgPagerClicklistener.onLongClick(view1,imgListBean);
                }
                return false;
            }
        });
        photoView.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
            @Override
            public void onPhotoTap(View view, float x, float y) {
                // The listener field is read when the event fires, so a listener set after pages
                // were created still receives callbacks.
                if (imgPagerClicklistener != null) {
                    imgPagerClicklistener.onClick(view);
                }
            }
        });



        dragDismissLayout.setTargetData(x,y,width,height);


        container.addView(view);

        return view;

    }

    public void setImgPagerClicklistener(ImgPagerClicklistener imgPagerClicklistener) {
        this.imgPagerClicklistener = imgPagerClicklistener;
    }

    public interface ImgPagerClicklistener{
        void onClick(View view);
        void onLongClick(View view, ImgListBean imgListBean);
        void downloadClick(ImgListBean imgListBean);
    }



}
