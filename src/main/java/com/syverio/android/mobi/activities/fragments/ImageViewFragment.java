/*
 * Shows one media item as a zoomable page inside a view pager, loading its bitmap on background
 * ImageGrabber threads and applying each result on the UI thread. A low-resolution load runs when
 * the pager is first laid out. For the focused page, a delayed message goes to a Handler on an
 * injected HandlerThread, and that handler starts a high-resolution grabber; its result is
 * rescaled to match the zoom the user already has. ImageTouchController calls back into the zoom,
 * drag, recenter and offscreen-fix methods. Each of these maps the bitmap bounds (_imageSize)
 * through the shared _matrix and compares the result with the pager size. setHandlerThread must be
 * called before onCreateView, and the grabber slot is read and written from both the grabber
 * threads and the UI thread.
 */
package com.syverio.android.mobi.activities.fragments;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import com.syverio.android.mobi.SyveRioAndroid;
import com.syverio.android.mobi.R;
import com.syverio.android.mobi.activities.ViewImageActivity;
import com.syverio.android.mobi.components.AnimImageView;
import com.syverio.android.mobi.components.SyveRioViewPager;
import com.syverio.android.mobi.components.ImageGrabber;
import com.syverio.android.mobi.components.ImageTouchController;
import com.syverio.android.mobi.components.SlideImageView;
import com.syverio.android.mobi.domain.BasicMediaItem;
import com.syverio.android.mobi.domain.MediaCache;
import com.syverio.android.mobi.domain.MediaItem;
import com.syverio.android.mobi.media.ImageLoader;
import com.syverio.android.mobi.media.MediaManager;
import com.syverio.android.mobi.services.SyncTools;
import com.syverio.android.mobi.utils.SyveRioAndroidUtils;
import com.syverio.android.mobi.utils.SyveRioMediaInfo;
import com.syverio.android.mobi.utils.ImageUtils;
import com.syverio.android.mobi.utils.MimeType;

import fi.bralanor.commons.domain.MediaFileAttributes;
import fi.bralanor.commons.utils.ExifUtils;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * Acts as the touch controller's ActionListener, so gestures on the image come back here as zoom,
 * drag, centering and fake-drag requests.
 */
public class ImageViewFragment extends Fragment implements
		ImageTouchController.ActionListener {

	/**
	 * Static, so it is shared by every page: loadHires sets it to true when it queues a hi-res
	 * load, and loadImage sets it to false when a low-res load starts.
	 */
	public static boolean isHiresDisplayed = false;

	/**
	 * Runs on the looper of the injected HandlerThread, so starting the hi-res grabber stays off
	 * the UI thread. The activity and fragment are held weakly, so a delayed message still in the
	 * queue does not keep a detached page alive.
	 */
	public static class HiresDisplayHandler extends Handler {
		WeakReference<Activity> refAct;
		WeakReference<ImageViewFragment> refFrag;

		public HiresDisplayHandler(Looper looper, Activity act, ImageViewFragment frag) {
			super(looper);
			refAct = new WeakReference<>(act);
			refFrag = new WeakReference<>(frag);
		}
	
		@Override
		public void handleMessage(Message msg) {
			// msg.obj is the HiresDisplayInfo built in loadHires; of its fields only myView is
			// passed on, and the media item is read from the fragment itself.
			final HiresDisplayInfo hdi = (HiresDisplayInfo)msg.obj;
			final ImageViewFragment ivf = refFrag.get();
			if(ivf == null || hdi == null)return;
			final Matrix matrix = new Matrix();
			matrix.setTranslate(1, 1);
			ImageGrabber oldIgt = ivf.getGrabber();
			// Interrupts the low-res grabber or an earlier hi-res grabber, so only the new task is
			// registered in the slot that the result callback compares against.
			if(oldIgt != null) {
				oldIgt.interrupt();
			}
			final ImageGrabber imageGrabberTask = new ImageGrabber();
			ivf.setGrabber(imageGrabberTask);
			imageGrabberTask.setImageInfo(SyveRioAndroid.mContext, hdi.myView, ivf._mediaItem, matrix);
			// The target is the pager size, or the screen size while the pager still reports zero.
			imageGrabberTask.setTargetSize(ivf.getViewWidth(), ivf.getViewHeight());
			// Only the hi-res task sets the hi-res flag; both tasks enable downloading.
			imageGrabberTask.setHiRes(true);
			imageGrabberTask.setDownload(true);
			imageGrabberTask.setName("ImageGrabber hires");
			imageGrabberTask.setPriority(Thread.MIN_PRIORITY);
			imageGrabberTask.setUncaughtExceptionHandler(SyveRioAndroid.genExceptionHandler);
			imageGrabberTask.setGrabberListener(new ImageGrabber.GrabberListener() {
				@Override
				public void onImageLoaded(final Bitmap bm, final Matrix m, final PointF midpoint) {
				    // Called on the grabber thread, so every fragment or view access is either a
				    // plain reference check or is posted to the UI thread.
				    final Activity activity = refAct.get();
				    if (activity == null)
				        return;
				    // While the activity is paused the bitmap is dropped. The slot is cleared only
				    // if it still holds this task, so a newer grabber is not unregistered, and a
				    // later loadHires (which needs an empty slot) can run again.
				    if (((ViewImageActivity)activity).activityPaused) {
				        ImageViewFragment pausedFrag = refFrag.get();
				        if (pausedFrag != null && pausedFrag.getGrabber() == imageGrabberTask) {
				            pausedFrag.setGrabber(null);
				        }
				        return;
				    }
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
						    ImageViewFragment ivf = refFrag.get();
						    if (ivf == null)return;
						    final ImageGrabber currentGrabber = ivf.getGrabber();
						    // An empty slot means onDetach or the pause branch already gave up on
						    // this load, so the result is discarded. A slot holding a different
						    // grabber does not stop the result from being applied; only this
						    // task's own registration is cleared.
						    if(currentGrabber == null) {
						    	return;
						    }
						    // Stops any alignment animation in the controller before the matrix is
						    // replaced underneath it.
						    ivf._touchCtrl.cancelAlignPic();
						    if(currentGrabber == imageGrabberTask) {
						    	ivf.setGrabber(null);
						    }
						    Matrix m2 = m;
						    // _attached is false after onDetach, so a late result never touches a
						    // page that has left the activity.
						    if (bm != null && ivf._imageView != null
									&& ivf._attached) {
						    	Bitmap currentBm = ivf._imageView.getImageBitmap();
						    	// When a bitmap is already on screen, the grabber's own fit matrix
						    	// m is replaced. scaleUp measures how far the user has zoomed from
						    	// the original fit: for example, an original x scale of 0.5 and a
						    	// current one of 1.0 give scaleUp 2. matchCurrentScale then fits
						    	// the hi-res bitmap into the size the current bitmap occupies on
						    	// screen, so the zoom level does not jump.
						    	if(currentBm != null) {
						    		float origScale = ivf.getXScale(ivf._touchCtrl.getOrigMatrix());
						    		float xscale = ivf.getXScale(ivf._imageView.getImageMatrix());
						    		
						    		float scaleUp = xscale / origScale;
						    		float newXScale = ivf.getXScale(m);
						    		float finalScale = newXScale * scaleUp;
						    		float x,y;
						    		// Falls back to the bitmap centre, using integer division,
						    		// when no zoom point has been recorded yet.
						    		if(ivf._curZoomPt != null) {
						    			x = ivf._curZoomPt.x;
						    			y = ivf._curZoomPt.y;
						    		} else {
							    		x = bm.getWidth()/2;
							    		y = bm.getHeight()/2;
						    		}
						    		String logMsg = "matchScale: origScale "+origScale+" curScale "+xscale+" scaleUp "+scaleUp+" newXScale "+newXScale+" finalScale "+finalScale+" around pt ("+x+","+y+")";
						    		m2 = new Matrix();
						    		m2.setTranslate(1, 1);
						    		ivf.matchCurrentScale(currentBm, bm, xscale, finalScale, m2, ivf._curZoomPt);
						    	}

						    	
								// From here on, bounds checks use the hi-res pixel size, because
								// _imageSize and the matrix change together.
								ivf._imageSize = new RectF(0, 0, bm.getWidth(), bm
										.getHeight());
								ivf._imageView.setImageBitmap(bm);
								ivf._matrix.set(m2);

						    	ivf._imageView.setImageMatrix(ivf._matrix);
								// The controller's original matrix is reset as well, so the hi-res
								// fit becomes the new baseline that the next scaleUp is measured
								// from.
								ivf._touchCtrl.setMatrix(ivf._matrix);
								ivf._touchCtrl
										.setOrigMatrix(ivf._matrix);
								ivf._touchCtrl.clearTouchMode();
							}
						}
						});
					}
			});
			imageGrabberTask.start();
		}
	}
	
	public static final String TAG = "ImageViewFragment";
	/**
	 * The only message code used with hiresDisplayHandler; it is removed before every new
	 * queueing, so at most one hi-res request waits at a time.
	 */
	private final static int VIEW_IMAGE_HIRES_DRAW = 100;
	/**
	 * Default factor for zoomIn; zoomOut uses its reciprocal, about 0.588.
	 */
	private static final float STANDARD_ZOOM = 1.7f;
	/**
	 * Pixel bounds of the bitmap now shown; null until the first load succeeds, and the scaling
	 * methods check for that.
	 */
	protected RectF _imageSize;
	/**
	 * Pivot of the last scale, in the image view's coordinates. It is set by scaleImage and by
	 * each low-res load, and used by matchCurrentScale.
	 */
	protected PointF _curZoomPt;
	protected boolean _focused;
	/**
	 * True between onAttach and onDetach; grabber results are applied only while it holds.
	 */
	protected boolean _attached;
	/**
	 * Pivot saved by animateScaling for scaleAnimationEndCallback.
	 */
	PointF animationMidpoint;
	protected MediaItem _mediaItem;
	protected SlideImageView _imageView;

	protected ImageView _noImage; // used when image is broken, can't view
	protected SyveRioViewPager _viewPager;
	protected MediaManager _mediaMgr;
	protected int _position;
	/**
	 * The current image matrix, shared with the touch controller and updated in place by drags,
	 * scales and offscreen fixes.
	 */
	protected Matrix _matrix;
	protected ImageTouchController _touchCtrl;
	/**
	 * Set after the first low-res result, success or failure, and gates touch actions through
	 * allowAction.
	 */
	protected boolean _loaded = false;
	protected boolean _loading = false;
	/**
	 * Root view from onCreateView, kept only when there is a media item, so loadHires does nothing
	 * on an empty page.
	 */
	protected View _myView;
	/**
	 * Volatile because grabber threads and the UI thread both read it; loadHires starts a hi-res
	 * load only while it is null.
	 */
	volatile ImageGrabber _imageGrabberTask;

	private Handler hiresDisplayHandler;
	/**
	 * Supplied from outside through setHandlerThread; its looper backs hiresDisplayHandler.
	 */
	private HandlerThread handlerThread;

	/**
	 * Returns false when the manager has no full item for the position, so the caller can tell an
	 * empty page apart from a real one.
	 */
	public boolean initialize(MediaManager mediaMgr, int position) {
		_mediaMgr = mediaMgr;
		_position = position;
		_matrix = new Matrix();
		_matrix.setTranslate(1, 1);
		String logMsg="lookup media item for position: "+_position;
		_mediaItem = _mediaMgr.getFullMediaItem(_position);
		return _mediaItem != null;
	}

	public void setViewPager(SyveRioViewPager viewPager) {
		_viewPager = viewPager;
	}

	public MediaItem getMediaItem() {
		return _mediaItem;
	}

	/**
	 * False before the view exists; otherwise the image view decides whether a horizontal move of
	 * dx at (x, y) can still pan inside the image.
	 */
	public boolean canScroll(int dx, int x, int y) {
		boolean rc = false;
		if (_imageView == null) {
			rc = false;
		} else {
			rc = _imageView.canScroll(dx, x, y);
			String logMsg="canScroll: "+rc;
		}
		return rc;
	}

	public void setMediaManager(MediaManager mediaMgr) {
		_mediaMgr = mediaMgr;
	}

	public void setPosition(int position) {
		_position = position;
	}

	public int getPosition() {
		return _position;
	}

	/**
	 * Only a change from unfocused to focused starts a hi-res load, with no delay; repeated true
	 * calls do not queue it again.
	 */
	public void setFocused(boolean f) {
		if (!_focused && f) { // just got the focus, load correct image
			loadHires(0);
		}
		_focused = f;
	}

	protected MediaCache newMediaCache(Context ctx) {
		return new MediaCache(ctx);
	}

	/**
	 * The low 15 bits of mtype hold the media type, so a value of 0x8001 still counts as type 1.
	 * With no item the method answers true.
	 */
	public boolean isImage() {
		boolean rc = true;
		if (_mediaItem != null) {
			short t = (short) (_mediaItem.getMtype() & 0x7fff);
			rc = (t == 1);
		}
		return rc;
	}

	/**
	 * Bit 0x100 of the item flags marks the 360 projection.
	 */
	public boolean is360Projection() {
		boolean rc = false;
		if (_mediaItem != null) {
			String logMsg="is360Projection: "+Long.toHexString(_mediaItem.getFlags());
			rc = ((_mediaItem.getFlags() & 0x100L) > 0);
		}
		return rc;
	}
	
	/**
	 * Type 2 counts as video, and so does a type 1 image whose camera attribute contains the
	 * literal checked below.
	 */
	public boolean isVideo() {
		boolean rc = false;
		if (_mediaItem != null) {
			short t = (short) (_mediaItem.getMtype() & 0x7fff);
			if (t == 2) {
				rc = true;
			} else if (t == 1) {
				if (_mediaItem.getAttr() != null) {
					MediaFileAttributes attrs = new MediaFileAttributes(
							_mediaItem.getAttr());
					String camera = attrs.getCamera();
					String logMsg="Camera="+camera;
					if (camera != null && camera.contains("Theta")) {
						rc = true;
					}
				}
			}
		}
		String logMsg="isVideo: "+rc+" "+ ( (_mediaItem !=null) ? _mediaItem.getPath() : "" );
		return rc;
	}

	public void setImageSize(RectF size) {
		_imageSize = size;
	}

	/**
	 * This and the next two methods forward to the host only when it is a ViewImageActivity, and
	 * otherwise do nothing.
	 */
	public void setAllowIntercept(boolean allow) {
		final Activity activity = getActivity();
		if (activity != null && activity instanceof ViewImageActivity) {
			((ViewImageActivity)activity).setAllowIntercept(allow);
		}
	}

	public void sendMotionEvent(MotionEvent e) {
		final Activity activity = getActivity();
		if (activity != null && activity instanceof ViewImageActivity) {
			((ViewImageActivity)activity).dispatchTouchEvent(e);
		}
	}

	public void toggleControls() {
		final Activity activity = getActivity();
		if (activity != null && activity instanceof ViewImageActivity) {
			((ViewImageActivity)activity).togglePreviousNextInfoControls();
		}
	}

	/**
	 * Defers the first low-res load until the pager has had a global layout, so getViewWidth and
	 * getViewHeight return its real size rather than the screen fallback.
	 */
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		final View viewPager = getActivity().getWindow().getDecorView().findViewById(R.id.pager);
        final ViewTreeObserver vto = viewPager.getViewTreeObserver();
 
        vto.addOnGlobalLayoutListener (new ViewTreeObserver.OnGlobalLayoutListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout() {
			    // Ensure we call this only once
				loadImage(_myView);
			    // The listener removes itself after the first callback so the load is not repeated
			    // on every later layout. Before API level 16 only the older removal method exists.
			    if(vto.isAlive()) {
			        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			            vto.removeOnGlobalLayoutListener(this);
			        } else {
			            vto.removeGlobalOnLayoutListener(this);               
			        }
			    }
			}
        });	
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		String logMsg="Attached: "+_position;
		_attached = true;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		String logMsg="Detached: "+_position;
		_attached = false;
		if (hiresDisplayHandler != null) {
			hiresDisplayHandler.removeMessages(VIEW_IMAGE_HIRES_DRAW);
		}
		if(_imageGrabberTask != null) {
			_imageGrabberTask.interrupt();
			setGrabber(null);
		}
		clearImage();
		if(_touchCtrl != null) {
			_touchCtrl.close();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The fragment is not kept across activity recreation; a new instance is built each time.
		setRetainInstance(false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// setHandlerThread must already have been given a started thread, because getLooper is
		// called on it here.
		hiresDisplayHandler = new HiresDisplayHandler(handlerThread.getLooper(), getActivity(),this);
		String logMsg="onCreateView "+_position;
		View view = inflater.inflate(R.layout.viewimage2, container, false);
		_imageView = (SlideImageView) view.findViewById(R.id.vimage);
		_noImage = (ImageView) view.findViewById(R.id.noImage);
		// Takes the height first, then the width.
		_imageView.setParentSize(getViewHeight(), getViewWidth());
		_matrix = new Matrix();
		_matrix.setTranslate(1, 1);
		_touchCtrl = new ImageTouchController(this, getActivity());
		if (_mediaItem != null) {
			_myView = view; // save my view
			// Failures while building this log line are ignored, so they never stop view creation.
			try {
				Log.i(TAG, String.format("Viewing: %s, position %d, imageid: %d, orient= %d, mimeType=%s(%d)\n    sig=%s\n",
						_mediaItem.getPath(),
						_mediaItem.position,
						_mediaItem.getId(), _mediaItem.orient,
						_mediaItem.mimeType, _mediaItem.getMtype(),
						(_mediaItem.getSignature() == null ? "none" : _mediaItem.getSignature()) )
						);
			} catch (Exception e) {
			}
			
		}
		return view;
	}

	/**
	 * Builds matrixToUpdate so that newBM occupies the same on-screen size as currentBM at
	 * currentXScale, with a zero scale treated as 1.
	 */
	protected void matchCurrentScale(Bitmap currentBM, Bitmap newBM, float currentXScale, float newXScale, Matrix matrixToUpdate, PointF zoomPt) {
		if(currentXScale == 0) {
			currentXScale = 1;
		}
		float viewWidth = getViewWidth();
		float viewHeight = getViewHeight();
		float currentWidth = currentBM.getWidth() * currentXScale;
		float currentHeight = currentBM.getHeight() * currentXScale;

		// The target is never smaller than the view: for example, an 800x600 bitmap at scale 0.5
		// gives 400x300, which becomes 1080x1920 in a 1080x1920 view.
		if(currentWidth < viewWidth) {
			currentWidth = viewWidth;
		}
		if(currentHeight < viewHeight) {
			currentHeight = viewHeight;
		}

		
		int orientation = 0;
		// Type 4 items take their EXIF orientation from the raw full image found by the encoded
		// file id, leaving orientation at 0 when none is found. Every other type reads the
		// orientation from the item's own path.
		if( (_mediaItem.getMtype() & 0x7fff)  == 4) {
			long id = MimeType.encodeFileId(
					_mediaItem.getId(),
					(char) _mediaItem.providerType);
			String rawFileName = SyveRioMediaInfo.getRawFullImage(id);
			if (rawFileName != null) {
				orientation = ExifUtils.getOrientation(rawFileName);
				String logMsg = "raw file: " + rawFileName + " degrees: " + orientation;
			}
		} else {
			orientation = ExifUtils.getOrientation(_mediaItem.getPath());
		}
		// Fits the new bitmap into the computed bounds around the current zoom point, writing the
		// result into the caller's matrix.
		ImageUtils.fitMatrixToBounds(currentWidth, currentHeight, this.getViewWidth(), this.getViewHeight(), newBM, matrixToUpdate, orientation, _curZoomPt, null);		
		
	}

	/**
	 * Synchronized so the grabber-thread callbacks and the UI thread see a consistent slot.
	 */
	protected synchronized ImageGrabber getGrabber() {
		return _imageGrabberTask;
	}

	protected synchronized void setGrabber(ImageGrabber grab) {
		_imageGrabberTask = grab;
	}
	
	public void setHandlerThread(HandlerThread thread) {
		handlerThread = thread;
	}
	
	/**
	 * Reruns the low-res load, which also resets isHiresDisplayed and drops any queued hi-res
	 * message.
	 */
	public void switchToLowRes() {
		loadImage( _myView);
	}

	/**
	 * Empties both bitmaps and broadcasts, within the process only, a cancel for any
	 * device-resolution download of this item.
	 */
	public void clearImage() {
		if(_imageView != null && _mediaItem != null) {
			_imageView.setImageBitmap(null);
			_imageView.setLowResBitmap(null, null);	
			Intent intent = new Intent("com.syverio.android.mobi.CANCEL_DEVICE_RES");
			intent.putExtra("com.syverio.android.mobi.SYNC_SERVICE_FILE_ID", _mediaItem.getId());
			LocalBroadcastManager.getInstance(SyveRioAndroid.mContext).sendBroadcast(intent);
		}
	}
	
	/**
	 * Queues the hi-res load after delayTime ms, but only when the view exists, the activity is
	 * not paused and no grabber is running. The tag becomes "highRes" as soon as the load is
	 * queued, not when it finishes.
	 */
	public void loadHires(int delayTime) {
		if( (_myView == null) || (_imageView == null)) {
			return;
		}
		
		final Activity activity = getActivity();
		if (activity != null  && !((ViewImageActivity)activity).activityPaused && _imageGrabberTask == null) {
			String logMsg="Loading hires: "+_position;
			hiresDisplayHandler.removeMessages(VIEW_IMAGE_HIRES_DRAW);

			isHiresDisplayed=true;
			_imageView.setTag("highRes");
			HiresDisplayInfo hdi = new HiresDisplayInfo(_myView, _imageView, _mediaItem, _matrix);
			Message msg = hiresDisplayHandler.obtainMessage(VIEW_IMAGE_HIRES_DRAW, hdi);
			hiresDisplayHandler.sendMessageDelayed(msg, delayTime);
		}
	}

	public void reloadFragment() {
		loadImage(_myView);
	}

	/**
	 * Starts the low-res load. Any running grabber is interrupted, and the new task takes the slot
	 * before it starts.
	 */
	private void loadImage(final View myView) {
		String logMsg="loadImage page: "+_position;
		isHiresDisplayed=false;
		hiresDisplayHandler.removeMessages(VIEW_IMAGE_HIRES_DRAW);
		
		if(_imageGrabberTask != null) {
			_imageGrabberTask.interrupt();	
		}
		final Activity activity = getActivity();
		if (activity != null && _mediaItem != null && _mediaItem.getMediaItem() != null) {
			final Matrix matrix = new Matrix();
			matrix.setTranslate(1, 1);
			final ImageGrabber imageGrabberTask = new ImageGrabber();
			setGrabber(imageGrabberTask);
			imageGrabberTask.setImageInfo(SyveRioAndroid.mContext, myView, _mediaItem,
					matrix);		
			final Long mediaItemId = _mediaItem.getId();
			imageGrabberTask.setUncaughtExceptionHandler(SyveRioAndroid.genExceptionHandler);
			imageGrabberTask.setDownload(true);
			imageGrabberTask.setName("ImageGrabber lores");
			// The focused page gets priority 8 (MAX_PRIORITY minus 2); pages not in view get the
			// minimum of 1.
			if(_focused) {
				imageGrabberTask.setPriority(Thread.MAX_PRIORITY-2);
			} else {
				imageGrabberTask.setPriority(Thread.MIN_PRIORITY);
			}
			// The loading logo is shown only when neither an alternate image nor a thumbnail is
			// cached, which means a download is likely.
			boolean cached = _mediaItem.getMediaItem().isAltCached();
			if(!cached) {
				cached = _mediaItem.getMediaItem().isThumbnailCached();
			}
			if (!cached && (getActivity()) != null) {
				_loading = true;
				((ViewImageActivity)getActivity()).startLogoAnimation(_mediaItem.position);
			}

			imageGrabberTask.setGrabberListener(new ImageGrabber.GrabberListener() {
				@Override
				public void onImageLoaded(final Bitmap bm, final Matrix m, final PointF midpoint) {
					// With no image view there is nothing to display, so only the loading state
					// and the logo are reset.
					if (_imageView == null) {
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								_loading = false;
								((ViewImageActivity)activity).stopLogoAnimation();
							}							
						});
						return;
					}
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// The slot is cleared only if it still holds this task, so a newer
							// grabber keeps its registration.
							if(_imageGrabberTask != null) {
								if(_imageGrabberTask == imageGrabberTask) {
									_imageGrabberTask = null;
								}
							}	
							if (bm != null && _imageView != null
									&& _attached) {
								_imageSize = new RectF(0,0,bm.getWidth(),bm.getHeight());
								_imageView.setVisibility(View.VISIBLE);
								_noImage.setVisibility(View.GONE);
								_imageView.setImageBitmap(bm);
								
								_matrix.set(m);
								_imageView.setImageMatrix(m);

								_imageView.setTag("lowRes");
								// The bitmap centre is the default zoom point when the grabber
								// gives no midpoint.
								_curZoomPt = (midpoint == null) ? new PointF(bm.getWidth()/2, bm.getHeight()/2) : midpoint;
								_touchCtrl.setMatrix(_matrix);
								_touchCtrl.setOrigMatrix(_matrix);
								_touchCtrl.setImageView(_imageView);
								if (_focused) {
					        		BasicMediaItem bmediaItem = _mediaItem;
					        		fi.bralanor.commons.media.MediaItem mediaItemCommon = bmediaItem.getMediaItem();
					        		File hres = new File(mediaItemCommon.getDeviceResFile());
                        			// Queues hi-res after 300 ms when the device-resolution file
                        			// is already on disk, or when the id is not a server id.
                        			if(hres.exists() || !SyncTools.isFileServerId(_mediaItem.getId())) {
                        				loadHires(300);
                        			}
								}
								
								// On success the id is removed from the loader's blacklist.
								_loaded = true;
								ImageLoader.removeBlacklist(MimeType.encodeFileId(mediaItemId, (char)_mediaItem.getProviderType()));
									
							} else {
								// On a failed load the placeholder is shown and becomes the
								// controller's touch target, and the page still counts as loaded
								// so touch actions are allowed.
								_imageView.setVisibility(View.GONE);
								_noImage.setVisibility(View.VISIBLE);
								_touchCtrl.setImageView(_noImage);
								_loaded = true;							
							}
							_loading = false;
							((ViewImageActivity)activity).stopLogoAnimation();
						}
					});
				}
			});
			imageGrabberTask.setTargetSize(this.getViewWidth(), this.getViewHeight());
			// Touches go to the controller only while the activity is not paused; returning false
			// lets the event reach other handlers.
			_imageView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {				
		        boolean retVal = false;
		        final Activity current = getActivity();
		        if (current != null && !((ViewImageActivity)current).activityPaused) {
		            retVal = _touchCtrl.onTouchEvent(arg1);
		        }
				return retVal;
				}
			});
			_noImage.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {				
		        boolean retVal = false;
		        final Activity current = getActivity();
		        if (current != null && !((ViewImageActivity)current).activityPaused) {
		            retVal = _touchCtrl.onTouchEvent(arg1);
		        }
				return retVal;
				}
			});
			// Started last, after the listener, target size and touch listeners are in place, so
			// no result can arrive half configured.
			imageGrabberTask.start();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onViewStateRestored(Bundle savedInstanceState) {
		super.onViewStateRestored(savedInstanceState);
	}

	/**
	 * Uses the pager's height, or the screen height when there is no activity or the pager has not
	 * been laid out yet and reports 0.
	 */
	public final float getViewHeight() {
	    float height = 0;
	    if (getActivity() != null) {
	    View viewPager = getActivity().getWindow().getDecorView().findViewById(R.id.pager);
	    height = viewPager.getHeight();
	    }
	    if(height == 0) {
	    	height = SyveRioAndroidUtils.getScreenHeight(SyveRioAndroid.mContext);
	    }
		return height;
	}

	public final float getViewWidth() {
	    float width = 0;
	    if (getActivity() != null) {
	    View viewPager = getActivity().getWindow().getDecorView().findViewById(R.id.pager);
	    width = viewPager.getWidth();
	    }
	    if(width == 0) {
	    	width = SyveRioAndroidUtils.getScreenWidth(SyveRioAndroid.mContext);
	    }
		return width;
	}
	
	@Override
	public void zoomIn(final PointF pt, Float zfactor) {
		SyveRioAndroid.mixPanel.track("zoom in", null);
		PointF pt2 = pt;
		if(pt == null) {
			pt2 = new PointF(_imageSize.width()/2, _imageSize.height()/2);
		}
		if(zfactor == null) {
			zfactor = STANDARD_ZOOM;
		}
		scaleImage(zfactor, pt2, true);
	}

	@Override
	public void zoomOut(final PointF pt, Float zfactor) {
		SyveRioAndroid.mixPanel.track("zoom out", null);
		PointF pt2 = pt;
		if(pt == null) {
			pt2 = new PointF(_imageSize.width()/2, _imageSize.height()/2);
		}
		if(zfactor == null) {
			zfactor = (1/STANDARD_ZOOM);
		}
		scaleImage(zfactor, pt2, true);
	}

	@Override
	public void centerInside() {
		float screenHeight = getViewHeight();
		float screenWidth = getViewWidth();
		if (_matrix == null || _imageSize == null) {
			return;
		}
		RectF bmrect = new RectF(_imageSize);
		_matrix.mapRect(bmrect);
		float scale = Math.min(screenHeight / bmrect.height(), screenWidth
				/ bmrect.width());
		float dy = bmrect.height() / 2.0f + bmrect.top;
		float dx = bmrect.width() / 2.0f + bmrect.left;
		String logMsg="centerInside scale = " + scale + " bm.w=" + bmrect.width() + ", bm.h="
				+ bmrect.height() + ", top=" + bmrect.top + ", left="
				+ bmrect.left;
		scaleImage(scale, new PointF(dx, dy), true);
	}

	/**
	 * Maps the bitmap's bounds through the fragment's _matrix and returns the centre of the
	 * resulting rectangle.
	 */
	public PointF getMidpoint(Bitmap bm, Matrix matrix) {
		RectF bmrect = new RectF(0, 0, bm.getWidth(), bm.getHeight());
		_matrix.mapRect(bmrect);
		float dy = bmrect.height() / 2.0f + bmrect.top;
		float dx = bmrect.width() / 2.0f + bmrect.left;
		return new PointF(dx, dy);
	}

	@Override
	public void centerInside(PointF pt) {
		if (pt == null) {
			centerInside();
		} else {
			float screenHeight = getViewHeight();
			float screenWidth = getViewWidth();
			RectF bmrect = new RectF(_imageSize);
			_matrix.mapRect(bmrect);
			float scale = Math.min(screenHeight / bmrect.height(), screenWidth
					/ bmrect.width());
			String logMsg="centerInside scale = " + scale + " bmrect.w="
					+ bmrect.width() + ", bmrect.h=" + bmrect.height()
					+ ", top=" + bmrect.top + ", left=" + bmrect.left;
			scaleImage(scale, pt, true);
		}
	}

	/**
	 * Uses the larger ratio so the image covers the whole view: a 2000x1000 rectangle in a
	 * 1000x1500 view gives 1.5.
	 */
	private void cropOutside() {
		float screenHeight = getViewHeight();
		float screenWidth = getViewWidth();
		RectF bmrect = new RectF(_imageSize);
		_matrix.mapRect(bmrect);
		float scale = Math.max(screenHeight / bmrect.height(), screenWidth
				/ bmrect.width());
		float dy = bmrect.height() / 2.0f + bmrect.top;
		float dx = bmrect.width() / 2.0f + bmrect.left;
		String logMsg="cropOutside scale = " + scale;
		scaleImage(scale, new PointF(dx, dy), true);
	}

	@Override
	public boolean isZoomed(float scale) {
		boolean rc = false;
		if (_imageSize == null || _matrix == null) {
			return rc;
		}
		float screenHeight = getViewHeight();
		float screenWidth = getViewWidth();
		RectF bmrect = new RectF(_imageSize);
		_matrix.mapRect(bmrect);
		
		rc = ( 
				(bmrect.width() * scale - 1 > screenWidth) ||
				(bmrect.height() * scale - 1 > screenHeight) ||
				( (bmrect.top + 1) < 0) ||
				( (bmrect.left + 1) < 0) ||
				( (bmrect.right - 1) > screenWidth) ||
				( (bmrect.bottom - 1) > screenHeight) );
		
		String logMsg="isZoomed(" + rc + "): " +
		" " + bmrect.width() + " x "
				+ bmrect.height() + " screen " + screenWidth + " x "
				+ screenHeight + " top " + bmrect.top + " left "
				+ bmrect.left + " right " + bmrect.right + " bottom "
				+ bmrect.bottom;
		return rc;
	}

	@Override
	public boolean shouldDrag(float dx, float dy, Matrix matrix) {
		float screenHeight = getViewHeight();
		float screenWidth = getViewWidth();
		boolean rc = true;
		if (dx == 0) {
			dx = 0.01f;
		}
		if (dy == 0) {
			dy = 0.01f;
		}
		float dist = (float) Math.sqrt(dx * dx + dy * dy);
		float g = (float) Math.atan(dy / dx) * (180 / (float) Math.PI);
		String logMsg="shouldDrag: " + dist + " angle " + g + " xDist: " + dx + " yDist: " + dy;
		if (Math.abs(g) > 25) {
			rc = true;
		} else {
			// A horizontal move is kept only when the image is more than 5 px wider than the view
			// and still has room to move that way. Moving right (dx > 0) needs the left edge
			// offscreen; moving left needs the right edge at or past the view width.
			RectF bmrect = new RectF(_imageSize);
			matrix.mapRect(bmrect);
			rc = false;
			// only an image wider than the view can be dragged sideways
			if (bmrect.width() - 5 > screenWidth) {
				if (dx > 0) {
					rc = (bmrect.left + 1 < 0);
				} else {
					rc = (bmrect.right - 1 >= screenWidth);
				}
				}
			String logMsg2 = "shouldDrag(" + rc + "): " + dx + " left: "
					+ (bmrect.left + 1) + " right: " + (bmrect.right - 1);
		}
		return rc;
	}

	@Override
	public boolean onDrag(float dx, float dy, float xDiff, float yDiff,
			Matrix matrix) {
		float screenHeight = getViewHeight();
		float screenWidth = getViewWidth();
		RectF bmrect = new RectF(_imageSize);
		matrix.mapRect(bmrect);
		String logMsg="onDrag:  " + bmrect.width() + " x "
				+ bmrect.height() + " screen " + screenWidth + " x "
				+ screenHeight
				+ "\n top " + bmrect.top + " left " + bmrect.left
				+ " right " + bmrect.right + " bottom " + bmrect.bottom
				+ " dx= " + dx + " dy" + dy;
		// Clamps dx so the left edge never goes past 0 and the right edge never inside the view
		// width. For example, with left at -50 and dx 80, dx becomes 50. An image that is not
		// wider than the view cannot move sideways.
		if (bmrect.width() - 1 > screenWidth) {
			if (bmrect.left + dx > 0) {
				dx = -bmrect.left;
			}
			if (bmrect.right + dx < screenWidth) {
				dx += (screenWidth - (bmrect.right + dx));
			}
		} else {
			dx = 0;
		}
		// Applies the same clamping vertically, with top, bottom and the view height.
		if (bmrect.height() - 1 > screenHeight) {
			if (bmrect.top + dy > 0) {
				dy = -bmrect.top;
			}
			if (bmrect.bottom + dy < screenHeight) {
				dy += (screenHeight - (bmrect.bottom + dy));
			}
		} else {
			dy = 0;
		}
		boolean rc = true;
		// When both moves clamp to zero the method returns false, so the pager can take the
		// gesture and change page.
		if (dx == 0 && dy == 0) {
			// let viewpager use event if we are at boundary
			rc = false;
		} else {
			String logMsg2="Translate: dx: " + dx + " dy: " + dy;
			// The caller's matrix is translated in place and then copied into _matrix, so both
			// stay the same.
			matrix.postTranslate(dx, dy);
			_imageView.setImageMatrix(matrix);
			_imageView.invalidate();
			_matrix.set(matrix);
		}
		return rc;
	}

	/**
	 * Reads MSCALE_X; a zero value becomes 1 so the scale ratios in the hi-res callback never
	 * divide by zero.
	 */
	protected float getXScale(Matrix matrix) {
		float[] matrixValues = new float[9];
		matrix.getValues(matrixValues);
		float val = matrixValues[0];
		if(val == 0) {
			val = 1;
		}
		return val;
	}

	protected float getYScale(Matrix matrix) {
		float[] matrixValues = new float[9];
		matrix.getValues(matrixValues);
		float val = matrixValues[Matrix.MSCALE_Y];
		if(val == 0) {
			val = 1;
		}
		return val;
	}

	/**
	 * Scale is relative to the current display. It is never allowed below the fit ratio: for
	 * example, a 500x400 rectangle in a 1000x1600 view has a fit of min(4, 2) = 2, so a requested
	 * 0.588 becomes 2.
	 */
	public void scaleImage(float scale, PointF pt, boolean animate) {
		float screenHeight = getViewHeight();
		float screenWidth = getViewWidth();
		if(_imageSize == null) {
			Log.e(TAG, "Scaling before image is ready");
			return;
		}
		RectF bmrect = new RectF(_imageSize);
		_matrix.mapRect(bmrect);
		_curZoomPt = pt;
		float scale2 = Math.min(screenHeight / bmrect.height(), screenWidth
				/ bmrect.width());
		if (scale < scale2) {
			scale = scale2;
		}
		_curZoomPt = pt;
		// With animation, _matrix stays unchanged until scaleAnimationEndCallback applies the
		// scale. Without it, the scale is posted now and the controller is given the new matrix.
		if (animate) {
			float xscale = getXScale(_matrix);
			String logMsg="scaleImage: start scale " + xscale + " scale " + scale + " x=" + pt.x
                + ", y=" + pt.y;
			animateScaling(_imageView, xscale, scale, pt);
		} else {
			String logMsg="Scale: " + scale + " x=" + pt.x + ", y=" + pt.y;
			_matrix.postScale(scale, scale, pt.x, pt.y);
			_imageView.setImageMatrix(_matrix);
			_imageView.invalidate();
			_touchCtrl.setMatrix(_matrix);
		}
	}
	
	  /**
     * Rotates image, changes EXIF, updates the media store and MediaManager
     */
    public void rotateImage(float degrees) {
	// Only type 1 images, after masking the high bit, are rotated; other types return without
	// changes.
	short mtype = _mediaItem.getMtype();
	mtype = (short) (mtype & 0x7fff);
	if (mtype != 1) {
	    String logMsg="Image mimeType = " + _mediaItem.mimeType;
	    return;
	}
	// Only exact multiples of 90 are accepted, and only 90 rotates right. 0, 180 and 270 all pass
	// false.
	if (!(degrees == 0 || degrees == 90 || degrees == 180 || degrees == 270)) {
	    return;
	}
	boolean right = degrees == 90 ? true : false;
	int newOrientation = ExifUtils.rotateImage(_mediaItem.getPath(), right);

	// The EXIF orientation code that ExifUtils returns is turned into degrees before it is written
	// to the media store.
	newOrientation = ExifUtils
		.exifDecodeOrientationToDegrees(newOrientation);

	// update MediaStore
	String where = MediaStore.Images.Media._ID + "=" + _mediaItem.getId();
	// Updates the orientation column of the external images table for the row with this item's
	// _ID.
	ContentResolver cres = SyveRioAndroid.mContext.getContentResolver();
	ContentValues values = new ContentValues();
	values.put(MediaStore.Images.Media.ORIENTATION, (int) newOrientation);
	cres.update(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values, where, null);
	String logMsg="Image " + where + ", updated orientation to "
		+ newOrientation + " degrees";

	// Drops the loader's copy and the disk cache entry, so the reload below decodes with the new
	// orientation.
	ImageLoader.flushImage(_mediaItem.getId(), _mediaItem.providerType);

	MediaCache mediaCache = newMediaCache(SyveRioAndroid.mContext.getApplicationContext());
	mediaCache.deleteImage(_mediaItem.getId(), (char)_mediaItem.providerType);

	// The manager's basic item gets the new orientation too, so other views built from it stay
	// consistent.
	BasicMediaItem basicItem = _mediaMgr
		.getBasicMediaItem(_mediaItem.position);
	basicItem.orient = (short)newOrientation;
	loadImage(_myView);
    }

    /**
     * The view must be an AnimImageView. The 400 ms ScaleAnimation from 1 to scale around pt only
     * changes drawing; the matrix is changed by the end callback.
     */
    public void animateScaling(View view, final float startScale, float scale, PointF pt) {
		AnimationSet set = new AnimationSet(true);

		String logMsg="Scale " + scale+ ", x=" + pt.x + ", y=" + pt.y;
		ScaleAnimation animation = new ScaleAnimation(1f, scale, 1f, scale, pt.x, pt.y);
		// Holds the target scale for the end callback, together with animationMidpoint.
		animScaleStart = scale;
		animation.setDuration(400);
		animationMidpoint = pt;
		animView = (AnimImageView)view;
		animView.setAnimateOverride(scaleAnimationEndCallback);
		set.addAnimation(animation);
		view.startAnimation(set);
		_touchCtrl.cancelAlignPic();
    }

	float animScaleStart = 1;
	AnimImageView animView;
	/**
	 * At the end of the animation, applies the scale to _matrix around the saved pivot, updates
	 * the controller's saved and live matrices, then asks it to realign the picture.
	 */
	private final AnimImageView.AnimateOverride scaleAnimationEndCallback = new AnimImageView.AnimateOverride() {
        @Override
		public void animateEnd() {
			_matrix.postScale(animScaleStart, animScaleStart,animationMidpoint.x,animationMidpoint.y);
			_imageView.setImageMatrix(_matrix);
			_touchCtrl.setSavedMatrix(_matrix);
			_touchCtrl.setMatrix(_matrix);
			_touchCtrl.alignPic(1);
		}
	};

	public ImageTouchController getTouchController() {
		return _touchCtrl;
	}

	/**
	 * RELATIVE_TO_PARENT makes the from/to values fractions of the parent's size. The fill flags
	 * on the set keep the drawn end position, and the end callback does nothing, so _matrix is
	 * left unchanged.
	 */
	public void animateTranslate(View view, PointF from, PointF to) {		
		AnimationSet set = new AnimationSet(true);
		String logMsg="Translate , x=" + from.x + ", y=" + from.y;
		TranslateAnimation animation = new TranslateAnimation(
										TranslateAnimation.RELATIVE_TO_PARENT, from.x, 
										TranslateAnimation.RELATIVE_TO_PARENT, to.x,
										TranslateAnimation.RELATIVE_TO_PARENT, from.y, 
										TranslateAnimation.RELATIVE_TO_PARENT, to.y);												
		animation.setDuration(400);
		animation.setFillAfter(false);
		animation.setFillEnabled(false);
		animView = (AnimImageView)view;
		animView.setAnimateOverride(translateAnimationEndCallback);
		set.addAnimation(animation);
		set.setFillAfter(true);
		set.setFillEnabled(true);
		view.startAnimation(set);
	}

	private final AnimImageView.AnimateOverride translateAnimationEndCallback = new AnimImageView.AnimateOverride() {
        @Override
		public void animateEnd() {
		}
	};


	@Override
    public void restoreMatrix(Matrix matrix) {  }	
    
	@Override
    public void setImageMatrix(Matrix matrix){
		_imageView.setImageMatrix(matrix);
		_matrix = matrix;
	}		

	/**
	 * The pager checks page bounds first; the method returns false when no controller exists yet.
	 */
	public boolean onTouchEvent(MotionEvent e) {
		if ( _viewPager != null ) {
			_viewPager.checkPageBounds(e);
		}
		return (_touchCtrl == null) ? false : _touchCtrl.onTouchEvent(e);
	}
	
	@Override
	public void fixPicIfOffscreen(ImageView iv) {
		float dx = 0;
		float dy = 0;
		float screenHeight = getViewHeight();
		float screenWidth = getViewWidth();
		if(getActivity() == null || _imageSize == null) {
			return;
		}
		Matrix matrix = _matrix;
		
		RectF rect = new RectF(0, 0, _imageSize.width(), _imageSize.height());
		matrix.mapRect(rect);

		float bottomSpace = screenHeight - rect.bottom;
		float topSpace = rect.top;
		float leftSpace = rect.left;
		float rightSpace = screenWidth - rect.right;
		String logMsg="bottomSpace=" + bottomSpace + ", topSpace=" + topSpace
				+ ", leftSpace=" + leftSpace + ", rightSpace=" + rightSpace;
		// For example, in a 1000-tall view with top 100 and bottom 700, dimdiff is 400, so dy =
		// -100 + 200 = 100 and the image ends up centred at 200 to 800. With bottom 1300, dimdiff
		// is -200, so dy = -100 and the top is aligned to 0.
		if (topSpace > 0) { // moved down too far, gap above the picture
			float dimdiff = rect.top + screenHeight - rect.bottom;
			if (dimdiff < 0) {
				dy = (float) -rect.top;
			} else {
				dy = -topSpace + (dimdiff / 2);
			}
		} else if (bottomSpace > 0) { // moved up too far, gap below the picture
			float dimdiff = rect.top + screenHeight - rect.bottom;
			if (dimdiff < 0) {
				dy = bottomSpace;
			} else {
				dy = bottomSpace - (dimdiff / 2);
			}
		}

		// Works the same way horizontally, with left, right and the view width.
		if (leftSpace > 0) { // moved right too far, gap left of the picture
			float dimdiff = rect.left + screenWidth - rect.right;
			if (dimdiff < 0) {
				dx = (float) -rect.left;
			} else {
				dx = -leftSpace + (dimdiff / 2);
			}
		} else if (rightSpace > 0) { // moved left too far, gap right of the picture
			float dimdiff = rect.left + screenWidth - rect.right;
			if (dimdiff < 0) {
				dx = rightSpace;
			} else {
				dx = rightSpace - (dimdiff / 2);
			}
		}

		// Translates _matrix in place, since matrix refers to it, and updates only when something
		// moved.
		if ((dx != 0) || (dy != 0)) {
			String logMsg2="fixPic: translating: dx=" + dx + ", dy=" + dy;

			matrix.postTranslate(dx, dy);
			_imageView.setImageMatrix(matrix);
			_imageView.invalidate();

			_touchCtrl.setMatrix(matrix);
			_matrix = matrix;
			// Cropping is enabled only while the image is zoomed at its current scale.
			if (getActivity() != null) {
    			((ViewImageActivity) getActivity()).cropEnable(isZoomed(1));
			}

		}
		
	}

	@Override
	public void beginFakeDrag() {
		if (_viewPager != null) {
			_viewPager.beginFakeDrag();
		}
	}

	@Override
	public void fakeDragBy(float xOffset) {
		if (_viewPager != null) {
			_viewPager.fakeDragBy(xOffset);
		}
	}

	@Override
	public void endFakeDrag() {
		if (_viewPager != null) {
			_viewPager.endFakeDrag();
		}
	}

	@Override
	public boolean isFakeDragging() {
		boolean rc = false;
		if (_viewPager != null) {
			rc = _viewPager.isFakeDragging();
		}
		return rc;
	}
	
	public boolean onDoubleTap(MotionEvent e) {
		return _touchCtrl.onDoubleTap(e); 
	}
	
	public void cropAtZoom() {
	}
	
	@Override
	public boolean allowAction() {
		return _loaded;
	}
	
	public boolean isLoading() {
		return _loading;
	}
    
    /**
     * Asks, within the process only, for the device-resolution copy of the given file id.
     */
    protected void requestDeviceRes(long fileId) {
        Intent intent = new Intent("com.syverio.android.mobi.DOWNLOAD_DEVICE_RES");
        intent.putExtra("com.syverio.android.mobi.SYNC_SERVICE_FILE_ID", fileId);
        LocalBroadcastManager.getInstance(SyveRioAndroid.mContext).sendBroadcast(intent);
    	
    }
    
    /**
     * Carries the views, item and matrix from loadHires to HiresDisplayHandler as the message
     * object.
     */
    private static class HiresDisplayInfo {
    	public View myView;
    	public ImageView image;
    	public MediaItem mediaItem;
    	public Matrix matrix;
    	
    	public HiresDisplayInfo(View myView,ImageView image, MediaItem mi, Matrix m) {
    		this.myView = myView;
    		this.image = image;
    		this.mediaItem = mi;
    		this.matrix = m;
    	}
    	
    }
    
    /**
     * Returns "lowRes" after a low-res load, "highRes" once a hi-res load is queued, or null
     * before either.
     */
    public String getImageTag()
    {
    	return (String)_imageView.getTag();
    }

	@Override
	public void swipeUp() {
		final Activity activity = getActivity();
		if (activity != null && activity instanceof ViewImageActivity) {
			if (!((ViewImageActivity)activity).isDetailsViewShown()) {
				((ViewImageActivity)activity).initialDetailsViewSetup("Swipe");
			}
		}
	}

	@Override
	public void swipeDown() {
		final Activity activity = getActivity();
		if (activity != null && activity instanceof ViewImageActivity) {
			if (((ViewImageActivity)activity).isDetailsViewShown()) {
				((ViewImageActivity)activity).closeDetailsView();
			}
		}
	}

	/**
	 * DPAD centre plays the item; up, left and right open the details view; down closes it. rc is
	 * never set, so the method returns false for every key.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		String logMsg="onKeyDown "+keyCode+" event "+event.toString();
		boolean rc = false;

        switch(keyCode) {
        case KeyEvent.KEYCODE_DPAD_CENTER:
                final Activity activity = getActivity();
				if (_mediaItem !=null && activity != null && activity instanceof ViewImageActivity) {
					((ViewImageActivity)activity).playMovie(_mediaItem);
				}
                break;
        case KeyEvent.KEYCODE_DPAD_UP:
        case KeyEvent.KEYCODE_DPAD_LEFT:
        case KeyEvent.KEYCODE_DPAD_RIGHT:
                swipeUp();
                break;
        case KeyEvent.KEYCODE_DPAD_DOWN:
                swipeDown();
                break;
        default:
                break;
        }
		return rc;
	}

}
