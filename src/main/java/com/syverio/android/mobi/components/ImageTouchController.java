/*
 * Turns raw touch events on an image view into zoom, drag, swipe and tap actions, which it hands
 * to an ActionListener instead of changing the view itself. onTouchEvent records down and up
 * events, then offers each event to a GestureDetector; only events the detector does not consume
 * reach the controller's own pinch-zoom handling. Dragging is driven from the detector's onScroll
 * through the states DRAG_START, then DRAG or SCROLL. The touch mode, the working and saved
 * matrices, and the start and mid points are shared by both paths. Lifting a finger schedules a
 * delayed realignment that any new touch cancels, and close() drops a pending one.
 */
package com.syverio.android.mobi.components;

import android.app.Activity;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.syverio.android.mobi.SyveRioAndroid;

public class ImageTouchController {
    public static final int TOUCHMODE_NONE = 0;
    public static final int TOUCHMODE_ZOOM = 1;
    public static final int TOUCHMODE_DRAG_START = 2;
    public static final int TOUCHMODE_DRAG = 3;
    public static final int TOUCHMODE_SCROLL = 4;

    public static final int MAJOR_MOVE = 40;
    public static final int DRAG_MINIMUM = 5;
    public static final float VIEW_IMAGE_ZOOM_IN_DEFAULT = 3f;
    /**
     * Reciprocal of the zoom-in default, so 1/3 or about 0.333.
     */
    public static final float VIEW_IMAGE_ZOOM_OUT_DEFAULT = 1f/VIEW_IMAGE_ZOOM_IN_DEFAULT;
	private static final int SWIPE_MIN_DISTANCE = 100;
	private static final int SWIPE_MIN_VELOCITY = 100;
	/**
	 * Ten dips converted to pixels once, when the class loads; a two-finger spacing must exceed it
	 * before pinch zoom starts or a scale is applied.
	 */
	private static final float MOVE_THRESHOLD = SyveRioAndroid.convertDipsToPixels(10);
    private static final int SWIPE_XDISTANCE = 250;
	public static final String TAG = "ImageTouchController";
	/**
	 * _matrix is the working matrix, and setMatrix replaces it by reference. _savedMatrix is a
	 * snapshot taken at gesture start, and every drag or zoom step rebuilds _matrix from it, so
	 * steps do not compound.
	 */
	Matrix _matrix= new Matrix();
	Matrix _origMatrix= new Matrix();	
	Matrix _savedMatrix= new Matrix();
	int touchmode = TOUCHMODE_NONE;
	
	/**
	 * Created on the constructing thread, so picAlignTask runs on that thread's looper.
	 */
	final Handler picAlignHandler = new Handler();
	PointF _start = new PointF();
	PointF _mid= new PointF();
	ImageView _iv;

	ActionListener _actionListener;

	//===================================
	// BEGIN: Callback interface definition
	//===================================
	public interface ActionListener {
		void scaleImage(float factor, PointF midPt, boolean rated);
		void zoomIn(PointF saveZoomPt, Float zoom);
		void centerInside();
		void centerInside(PointF dpt);
		void zoomOut(PointF saveZoomPt, Float zoom);
		boolean isZoomed(float factor);
		void setImageMatrix(Matrix m);
		boolean allowAction();
		void beginFakeDrag();
		void endFakeDrag();
		void fakeDragBy(float intDist);
		boolean onDrag(float x, float y, float xDist, float yDist, Matrix m);
		boolean shouldDrag(float x, float y, Matrix m);
		void fixPicIfOffscreen(ImageView iv);
		void toggleControls();
		void swipeUp();
		void swipeDown();
		void setAllowIntercept(boolean allow);
		void restoreMatrix(Matrix m);
	    boolean isFakeDragging();
		void sendMotionEvent(MotionEvent arg1);
	}
	//===================================
	// BEGIN: Gesture detection state w/Callback interface definition
	//===================================
	class SimpleGestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onDoubleTap(MotionEvent evt) {
			return ImageTouchController.this.onDoubleTap(evt);
		}
		@Override
		public void onLongPress(MotionEvent arg0) {
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			if (_actionListener != null )
			{
				_actionListener.toggleControls();
			}
			return false; // always pass through
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			if (_actionListener == null) {
				return false;
			}
			if (_actionListener.isZoomed(1)) {
				// If pic is zoomed, don't assume we want to fling
				return false;
			}
			final float yDistance = Math.abs(e1.getY() - e2.getY());
			final float xDistance = Math.abs(e1.getX() - e2.getX());
			// Example: a fling that moves 80 px vertically is rejected here, while 150 px downward
			// at velocityY 300 with 100 px of horizontal travel calls swipeDown.
			if(yDistance < SWIPE_MIN_DISTANCE)
                return false;

			if ((Math.abs(velocityY) > SWIPE_MIN_VELOCITY) && (yDistance > SWIPE_MIN_DISTANCE) && xDistance < SWIPE_XDISTANCE) {
				if(e1.getY() > e2.getY()) {
					// A swipe up is ignored when the first event carries the bottom-edge flag.
					if ((e1.getEdgeFlags() & MotionEvent.EDGE_BOTTOM) == 0) {
						_actionListener.swipeUp();
					}
				} else {
					_actionListener.swipeDown();
				}
				return true;
			}
			return false;
		}
        /**
         * Maps a touch mode to a readable label; an unrecognised value such as 7 gives
         * "unknown:7".
         */
        public String getModeStr(int mode) {
            String s;
            switch(mode) {
            case TOUCHMODE_NONE:
                s = "none";
                break;
            case TOUCHMODE_ZOOM:
                s = "zoom";
                break;
            case TOUCHMODE_DRAG_START:
                s = "drag_start";
                break;
            case TOUCHMODE_DRAG:
                s = "drag";
                break;
            case TOUCHMODE_SCROLL:
                s = "scroll";
                break;
            default:
                s = "unknown:" + mode;
            }
            return s;
        }
		
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float xDist, float yDist) {
			boolean rc = false;
			if(_actionListener==null) 
                return rc;
			String vv = String.format("onScroll: xDist=%2.1f, yDist=%2.1f ", xDist,yDist);
            // DRAG_START is set on ACTION_DOWN only when the image is zoomed. Once the first
            // pointer is more than DRAG_MINIMUM (5 px) from _start, the listener's shouldDrag
            // picks either DRAG or SCROLL, using the total offset from _start.
            if(touchmode == TOUCHMODE_DRAG_START) {
                if(dist(e2, _start)>DRAG_MINIMUM) {
                    if(_actionListener.shouldDrag(e2.getX()-_start.x,e2.getY()-_start.y, _matrix)==false) {
                        // should NOT drag, switch to SCROLL now
                        touchmode = TOUCHMODE_SCROLL;
                        lastOffset = 0;
                        // SCROLL stays set until an up event resets the mode, so the rest of this
                        // gesture returns false here.
                        return false;
                    }
                    touchmode = TOUCHMODE_DRAG;
                }
            }
            if(touchmode == TOUCHMODE_DRAG) {
                if (_actionListener.isZoomed(1) && _actionListener.allowAction()) {
                    // Drag
                    _moveStart++;
                    picAlignHandler.removeCallbacks(picAlignTask); //cancel realign because we moved.
                    // everything is wrt last known "savedMatrix", so we must duplicate the last action translation
                    _matrix.set(_savedMatrix);
                    // Passes the total offset from _start and the detector's per-step distances;
                    // the listener's result becomes the return value.
                    rc = _actionListener.onDrag(e2.getX()-_start.x, e2.getY()-_start.y, xDist, yDist, _matrix);
                }              
            }
			return rc;
		}
	}
	/**
	 * Distance between the first two pointers, or 0 with a single pointer, so the pinch threshold
	 * test fails. Example: pointers at (0,0) and (30,40) give 50.
	 */
	private float spacing(MotionEvent event) {
		float dist = 0;
		if(event.getPointerCount() < 2) return 0;
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		dist = (float)Math.sqrt(x * x + y * y);
		return dist;
	}
    /**
     * Euclidean distance of the first pointer from pt.
     */
    private float dist(MotionEvent event, PointF pt) {
        float x = event.getX(0) - pt.x;
        float y = event.getY(0) - pt.y;
        float dist = (float)Math.sqrt(x * x + y * y);
        return dist;
    }
    private float dist(MotionEvent event, MotionEvent pt) {
        float x = pt.getX(0) - event.getX(0);
        float y = pt.getY(0) - event.getY(0);
        float dist = (float)Math.sqrt(x * x + y * y);
        return dist;
    }
    /**
     * Signed horizontal offset of the first pointer from pt.
     */
    private float xdist(MotionEvent event, PointF pt) {
        float x = event.getX(0) - pt.x;
        return  x;
    }
	/**
	 * With fewer than two pointers, the single pointer's position is used instead of a midpoint.
	 */
	private void midPoint(PointF point, MotionEvent event) {
		if(event.getPointerCount()<2) {
			float x = event.getX(0);
			float y = event.getY(0);
			point.set(x, y);    			
		}
		else {
			float x = (event.getX(0) + event.getX(1)) / 2;
			float y = (event.getY(0) + event.getY(1)) / 2;
			point.set(x, y);
		}
	}
	/**
	 * When not zoomed, zooms in 3x about the tap point and remembers that point. When already
	 * zoomed, re-centres using the remembered point and resets the mode. Nothing happens during a
	 * drag or when the listener disallows actions, and only a zoom-in returns true.
	 */
	public boolean onDoubleTap(MotionEvent evt) {
   		boolean rc = false;
	    if (touchmode != TOUCHMODE_DRAG && _actionListener.allowAction()) {
	        if (!_actionListener.isZoomed(1)) {
                _saveZoomPt = new PointF(evt.getX(), evt.getY() );
                SyveRioAndroid.mixPanel.track("zoom in - dtap", null); 
                _actionListener.zoomIn(_saveZoomPt, VIEW_IMAGE_ZOOM_IN_DEFAULT);
                rc = true;
            }
            else {
            	_actionListener.centerInside(_saveZoomPt);
            	touchmode = TOUCHMODE_NONE;
            }
		}
   		return rc;
	}
	private ImageTouchController() {	
	}
	/**
	 * The Activity is needed only to build the gesture detector.
	 */
	public ImageTouchController(ActionListener al, Activity a) {
		_actionListener = al;
		_gestureScanner = new GestureDetector(a,new SimpleGestureListener());
	}
    /**
     * Finger spacing at pinch start; each move's scale divides the new spacing by it.
     */
    private float _oldDist = 1f;
    /**
     * Counts drag steps since the last reset; isDrag reports whether it is non-zero.
     */
    int _moveStart = 0;
    
    public MotionEvent _actionDown, _actionUp;
    private GestureDetector _gestureScanner;
    /**
     * Point of the last double-tap zoom-in; it is reused for the zoom-out and is null before the
     * first one.
     */
    public PointF _saveZoomPt;

	public boolean isDrag() {
		return _moveStart != 0;
	}
	public void close() {
		picAlignHandler.removeCallbacks(picAlignTask);		
	}
	public Matrix getOrigMatrix() {
		return _origMatrix;
	}
	public void setOrigMatrix(Matrix m) {
		_origMatrix.set(m);
	}

	public void setSavedMatrix(Matrix m) {
		_savedMatrix.set(m);
	}
    private float lastOffset = 0;
    
    //===================================
    // BEGIN: ImageView onTouch() handlers
    //===================================
    public void alignPic(int delay) {
    	picAlignHandler.removeCallbacks(picAlignTask);
		picAlignHandler.postDelayed(picAlignTask, delay);
    }
    
    public void cancelAlignPic() {
		picAlignHandler.removeCallbacks(picAlignTask);
    }

    
	private final Runnable picAlignTask = new Runnable() {
		 public void run() {
			 if (_actionListener!=null) {
				 _actionListener.fixPicIfOffscreen(_iv);
			 }
		 }
    };
    
	public boolean onTouchEvent(MotionEvent event) {

    	boolean rc = false;

		if (_actionListener == null || _gestureScanner == null) {
			return false;
		}
		// Down and up events are recorded before the detector sees them, so they are kept even
		// when the detector consumes the event.
		switch(event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			_actionDown = event;
			break;
		case MotionEvent.ACTION_UP:
			_actionUp = event;
			break;
		}
	
		
		// A consumed event (such as a double tap or fling) skips the controller's own handling.
		if (_gestureScanner.onTouchEvent(event)) {
			return true;
		}	
		if (_actionListener.allowAction()==false) {
			return false;
		}

		rc = true;

		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			picAlignHandler.removeCallbacks(picAlignTask); //cancel realign because we move again.
			lastOffset = 0;
			// Snapshot of the matrix, which later drag steps in onScroll start from.
			_savedMatrix.set(_matrix);
			_start.set(event.getX(), event.getY());
			if(_actionListener.isZoomed(1)) {
			    touchmode = TOUCHMODE_DRAG_START;
                String s = "DRAG: x=" + _start.x + ", y=" + _start.y;
			    rc = true;
			}
			break;
	    case MotionEvent.ACTION_UP:
	        picAlignHandler.removeCallbacks(picAlignTask); //cancel old realign for later
	        // Realignment runs 350 ms after the finger lifts, unless a new touch cancels it first.
	        picAlignHandler.postDelayed(picAlignTask, 350);
	        
	        // Reports the event as unhandled when no gesture was in progress.
	        if(touchmode==TOUCHMODE_NONE) {
				rc = false;
			}
			else {
				_actionListener.setAllowIntercept(true);
				touchmode = TOUCHMODE_NONE;
			}
			_moveStart = 0;
			if(_actionListener.isFakeDragging()) {
				_actionListener.endFakeDrag();
			}
			_actionDown = null;
			_actionUp = event;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			_oldDist = spacing(event);
    		picAlignHandler.removeCallbacks(picAlignTask); //cancel realign because we move again.
			// Fingers placed closer together than MOVE_THRESHOLD leave the mode unchanged, so no
			// zoom starts.
			if (_oldDist > MOVE_THRESHOLD) {
				_savedMatrix.set(_matrix);
				midPoint(_mid, event);
				touchmode = TOUCHMODE_ZOOM;
				_moveStart = 0;
                String s = "ZOOM: x=" + _mid.x + ", y=" + _mid.y;
			}
			_actionDown = null;
			break;
		case MotionEvent.ACTION_POINTER_UP:
			_moveStart = 0;
			picAlignHandler.removeCallbacks(picAlignTask); //cancel realign because we move again.
	        picAlignHandler.postDelayed(picAlignTask, 350);
			touchmode = TOUCHMODE_NONE;
			_actionListener.setAllowIntercept(true);
			rc = false;
			_actionDown = null;
			break;
		case MotionEvent.ACTION_MOVE:
			float newDist = spacing(event);
            String vv = "ACTION MOVE(" + touchmode + ") newDist ="+newDist;
			if (touchmode == TOUCHMODE_ZOOM) {
				_actionDown = null;
				if (newDist > MOVE_THRESHOLD) {
					_matrix.set(_savedMatrix);
					// Example: an initial spacing of 200 and a new spacing of 300 give a scale of
					// 1.5. It is applied about _mid from the saved matrix, not on top of the
					// previous step.
					float scale = newDist / _oldDist;
					_actionListener.scaleImage(scale, _mid, false);
				}
	            rc = true;
	            break;
			}
			// Single-finger moves are not handled here, because dragging goes through onScroll.
			rc = false;
			break;

		}
		
    	return rc;
	}

	public void setMatrix(Matrix m) {
		// Keeps the caller's instance, so later changes made here also change the caller's matrix.
		_matrix = m;
	}
	public void setImageView(ImageView iv) {
		_iv = iv;
	}
	
	/** Simply sets touch mode to none */
	public void clearTouchMode() {
	    touchmode = TOUCHMODE_NONE;
	}
	
}
