/*
 * A process-wide singleton loading images into ImageViews with Glide, preferring an existing local
 * file and otherwise a URL whose multibyte characters are percent-encoded. The public DisplayImage
 * overloads route to showPic, which sets the error image, centre-crop for IMAGE_PHOTO and a
 * thumbnail fraction from switchType. One handler field is shared by all requests: the latest
 * DisplayImage call sets it, the shared listener sends message 100 on it after any successful
 * load, and destoryHandler removes pending messages and drops it.
 */
package cn.lorrolor.utils.imageutil;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.webkit.WebView;
import android.widget.ImageView;

import cn.bumptech.xnglide.Glide;
import cn.bumptech.xnglide.load.DataSource;
import cn.bumptech.xnglide.load.engine.GlideException;
import cn.bumptech.xnglide.load.resource.drawable.DrawableTransitionOptions;
import cn.bumptech.xnglide.request.RequestListener;
import cn.bumptech.xnglide.request.RequestOptions;
import cn.bumptech.xnglide.request.target.Target;

import java.io.File;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

public class ImageShow {
	public static final int IMAGE_ICON = 1;
	public static final int IMAGE_THUMB = 2;
	public static final int IMAGE_BIG = 3;
	public static final int IMAGE_NORMAL = 4;
	public static final int IMAGE_GIF = 5;
	public static final int IMAGE_APP_ICON_GRAY = 6;
	public static final int IMAGE_APP_ICON = 7;
	public static final int IMAGE_PHOTO = 8;

	private static final int TIME_OUT_CONNECT = 5 * 1000;
	private static final int TIME_OUT_LOAD = 30 * 1000;

	private ImageCache _fileCache;
	private Map<ImageView, String> _imageViewsMap = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
	private Context _context;
	/**
	 * Only the private DisplayImage overload reads this flag; the public overloads load
	 * regardless.
	 */
	private boolean wifiLoader = true;//为false时私有DisplayImage不加载图片

	private static ImageShow loader;

	/**
	 * Synchronized so concurrent first calls build one instance; the context of later calls is
	 * ignored.
	 */
	public static synchronized ImageShow getInstance(Context context) {
		if(loader ==null){
			loader = new ImageShow(context);
		}
		return loader;
	}

	private ImageShow(Context context) {
		// The application context is kept because the instance lives in a static field and must
		// not hold an Activity.
		_context = context.getApplicationContext();
	}

	public void setWifiLoader(boolean wifiLoader) {
		this.wifiLoader = wifiLoader;
	}
	
	/**
	 * 加载网络上或是本地sdcard上的资源图片，给imageView设置正确图片
	 * @param localdir 图片的本地文件路径
	 * @param url 图片的网络地址
	 * @param imageView 加载的目标图形组件
	 * @param imagetype 加载的图片类型
	 */
	public void DisplayImage(int imagetype, String localdir, String url,  
			ImageView imageView, WebView webView,int placeholderImage, int failImage,Handler imagereadyhandler) {
		// 网址url有时候是null
		if (url == null  || url.trim().length() == 0) {
			// With a blank URL the local path doubles as the URL, so a missing local file is still
			// requested by its path string.
			url  = localdir;
		}
        // Replaces the handler for all requests, so a load already in flight notifies this newer
        // handler.
        this.imagereadyhandler=imagereadyhandler;
		showPic(localdir, url, imageView, placeholderImage, failImage, imagetype, true);
	}
	
	public void DisplayImage(int imagetype, String localdir, int uri,  
			ImageView imageView) {
	      // The int is loaded as a resource id; no listener is attached, so no ready message is
	      // sent.
	      Glide.with(_context)
	      		.load(uri)
	      		.transition(DrawableTransitionOptions.withCrossFade(200))
	            .thumbnail(switchType(imagetype))
	            .into(imageView);

	}

	public void DisplayImage(int imagetype, String localdir, String url,
			ImageView imageView, WebView webView, int placeholderImage, int failImage, boolean isCompress, Handler imagereadyhandler) {
		// 网址url有时候是null
		if (url == null  || url.trim().length() == 0) {
			url  = localdir;
		}
		this.imagereadyhandler=imagereadyhandler;
		showPic(localdir, url, imageView, placeholderImage, failImage, imagetype, true);
	}

	private void DisplayImage(String localdir, String url, ImageView imageView,
			WebView webView, int defaultImage, int imageSize,int failImage, int imagetype, boolean isLocalFileNameHash) {
		
		// When false nothing is requested and the view keeps its current drawable.
		if(wifiLoader)
		{
			showPic(localdir, url, imageView, defaultImage, failImage, imagetype, true);
		}
	}

	public void DisplayImageNoPlace(String localdir, String url, ImageView imageView, int placeholderImage, int failImage, int imagetype) {
		showPic(localdir, url, imageView, placeholderImage, failImage, imagetype, false);
	}
	/**
	 * Both callbacks return false so Glide still applies its default handling: the error drawable
	 * on failure, the loaded drawable on success.
	 */
	RequestListener<Drawable> localListener = new RequestListener<Drawable>() {
		@Override
		public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
			return false;
		}

		@Override
		public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
			if (imagereadyhandler != null)
				imagereadyhandler.sendEmptyMessage(100);
			return false;
		}
	};
	private void showPic(String localdir, String url, ImageView imageView,
			int placeholderImage, int failImage, int imagetype, boolean showImg) {
		// No placeholder is set here, so the view shows its previous content until the load
		// finishes.
		RequestOptions options = new RequestOptions().error(failImage);
		
		if(imagetype == IMAGE_PHOTO){
			options.centerCrop();
		}
		
		// A non-empty local path to an existing file wins, and the return skips the URL; otherwise
		// the URL is tried.
		if (localdir != null && localdir.length() != 0 ) {
			File fLocaldir = new File(localdir);
			if (fLocaldir.exists()) {
		      Glide.with(_context)
		      		.load(fLocaldir)
		      		.listener(localListener)
		      		.transition(DrawableTransitionOptions.withCrossFade(200))
					.apply(options)
		            .thumbnail(switchType(imagetype))
		            .into(imageView);
		      return;
		    } 
		}
		// If neither source is usable, no request is made.
		if (url != null && url.length() != 0) {
			Glide.with(_context)
					.load(toURLEncoded(url))
					.listener(localListener)
					.transition(DrawableTransitionOptions.withCrossFade(200))
		            .thumbnail(switchType(imagetype))
					.apply(options)
		            .into(imageView);
		}
	}
	/**
	 * Gives the fraction of full size loaded first as a quick preview: IMAGE_THUMB and IMAGE_PHOTO
	 * 0.3, IMAGE_NORMAL 0.8, every other type 1.0.
	 */
	private float switchType(int imagetype) {
		float type = 1.0f;
		switch (imagetype) {
			case IMAGE_THUMB:
				type = 0.3f;
				break;
			case IMAGE_NORMAL:
				type = 0.8f;
				break;
			case IMAGE_PHOTO:
				type = 0.3f;
				break;
		}
		return type;
	}

	/**
	 * Each character taking more than one byte is replaced everywhere by its UTF-8
	 * percent-encoding; ASCII, spaces and reserved characters stay, e.g. "a/é.jpg" becomes
	 * "a/%C3%A9.jpg".
	 */
	private String toURLEncoded(String paramString) {
		if (paramString != null) {
			try {
				for (int i = 0; i < paramString.length(); i++) {
					String temp = "" + paramString.charAt(i);

					if (temp.getBytes().length > 1) {
						String value = paramString.substring(i, i+1);
						String encodevalue = URLEncoder.encode(value, "UTF-8");
						// The string grows, and position i now holds a single-byte "%", so the
						// loop continues through the inserted ASCII and the length bound is
						// re-read each pass.
						paramString = paramString.replace(value, encodevalue);

					}
				}
			} catch (Exception localException) {
				localException.printStackTrace();
			}
		}
		return paramString;
	}
	
	/**
	 * Only the static reference is dropped; the next getInstance builds a new instance.
	 */
	public static void destoryInstance(){
		if(loader!=null){
			loader = null;
		}
	}
	private Handler imagereadyhandler;
	public void destoryHandler(){
		if (imagereadyhandler != null)
			imagereadyhandler.removeMessages(100);
		imagereadyhandler=null;
	}

}
