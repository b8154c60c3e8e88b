package com.melvarex.utils;

import android.app.Activity;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * Filters and forwards gestures to a FCGestureListener.<br/>
 * <br/>
 * Here are two use cases of this class: <br/>
 * <br/>
 * <li>
 * In an activity, a View is included. This View doesn't span the full width of the screen and its
 * onTouchEvent is already implemented. By overriding the dispatchTouchEvent of another View that
 * encompasses the full screen, or by overriding the Activity's dispatchTouchEvent, a FCGestureFilter
 * instance can listen to all events occuring in the activity in addition to those on the original View.
 * It is then possible to filter the events in a different way than the original View. For example,
 * one could change the behavior of the original View depending on the occurence of a swipe.
 * In this case, this FCGestureFilter must not swallow any event, hence the MODE_TRANSPARENT.</li>
 * <li>
 * A View has no or only limited touch gestures management capacities, but one would like to implement
 * one of those. The View's onTouchEvent can be overriden with a FCGestureFilter instance's onTouchEvent call.
 * This way, events of this View will be directed at the FCGestureFilter and swallowed by it.
 * Accordingly, the events that can't be used by the FCGestureFilter will not be handled by the parent of the View,
 * but by the View's onTouchEvent itself. In this case, the MODE_SOLID must be used to swallow every events.
 * Furthermore, to make sure that no other View consumes multitoucher gestures, the View's parent's onTouchEvent
 * must be overriden as well. The multitouch gestures must not be swallowed, but it must still be given to the
 * FCGestureFilter. Therefore, a FCGestureFilter with MODE_TRANSPARENT must be used.
 * In such case, setEnabled(false) can be used to temporarily prevent multitouch gestures.</li>
 */
public class FCGestureFilter extends GestureDetector.SimpleOnGestureListener implements ScaleGestureDetector.OnScaleGestureListener {
	
	/* ---------------------- CONSTANTS */
	/**
	 * Directions of swipe gestures
	 */
	public static final int SWIPE_UP = 1;
	/**
	 * Directions of swipe gestures
	 */
	public static final int SWIPE_DOWN = 2;
	/**
	 * Directions of swipe gestures
	 */
	public static final int SWIPE_LEFT = 3;
	/**
	 * Directions of swipe gestures
	 */
	public static final int SWIPE_RIGHT = 4;
	
	/**
	 * All of the touch event will be forwarded.
	 */
	public static final int MODE_TRANSPARENT = 0;
	/**
	 * None of the touch event will be forwarded.
	 */
	public static final int MODE_SOLID = 1;
	/**
	 * Solid for a single touch and transparent for multiple touches.
	 */
	public static final int MODE_DYNAMIC = 2;
	
    /**
     * Marks a confirmed single tap that onSingleTapConfirmed sends back through the Activity. It
     * must not equal a real action the host receives.
     */
    private static final int ACTION_FAKE = 13;


    //PRIVATE VARIABLES  developers can set
    private int m_nSwipeMinDistance = 100;
    /**
     * Distances are in pixels, velocity in pixels per second. A swipe needs more than the minimum
     * on its axis, and neither axis may exceed the maximum.
     */
    private int m_nSwipeMaxDistance = 500;
    private int m_nSwipeMinVelocity = 75;
    
    private int m_nMode = MODE_DYNAMIC;
    private boolean m_bRunning = true;
    private FCGestureListener m_oListener;
    private GestureDetector m_oGestureDetector;
    private ScaleGestureDetector m_oScaleGestureDetector;
    private Activity m_oContext; 

    /**
     * Constructor.
     * @param a_oContext	The host activity of the FCGestureFilter instance.
     * @param a_oListener	The listener of the FCGestureFilter instance.
     */
    public FCGestureFilter(Activity a_oContext, FCGestureListener a_oListener) {
    	// The Activity is kept so confirmed single taps can be dispatched through it again.
    	m_oContext = a_oContext;
    	m_oListener = a_oListener;
        // Both detectors call back into this object.
        m_oGestureDetector = new GestureDetector(a_oContext, this);
        m_oScaleGestureDetector = new ScaleGestureDetector(a_oContext, this);
    }
    
	/**
	 * Must be called by the host View or Activity.
	 * @param a_oEvent	The event to forward to the gesture detectors.
	 */
	public void onTouchEvent(MotionEvent a_oEvent) {
		// While disabled, events are left untouched and nothing reaches the listener.
		if (m_bRunning == false) return;
		
		// Exactly two pointers go only to the scale detector. One pointer, or three and more, go
		// to the gesture detector.
		if (a_oEvent.getPointerCount() == 2) {
			m_oScaleGestureDetector.onTouchEvent(a_oEvent);
			
		} else {
			//Passing it to the gesture detector that decodes swipe events
	        // and doubletap
	        boolean result = m_oGestureDetector.onTouchEvent(a_oEvent);

	        //Depending on the set mode the next event will be forwarded down
	        // to the parent or will be consumed
	        if (m_nMode == MODE_SOLID) {
	            // An event is swallowed by rewriting the same MotionEvent to ACTION_CANCEL. This
	            // only works if the caller passes the event on after this call.
	            a_oEvent.setAction(MotionEvent.ACTION_CANCEL);
	            
	        } else if (m_nMode == MODE_TRANSPARENT) {
	            //nothing
	        	
	        } else if (m_nMode == MODE_DYNAMIC) {
	        	
	        	// onTouchDown and onTouchUp are reported only in MODE_DYNAMIC.
	        	if (a_oEvent.getAction() == MotionEvent.ACTION_DOWN) {
	        		m_oListener.onTouchDown(a_oEvent.getX(), a_oEvent.getY());
	        	}
	        	
	            // The tap sent again from onSingleTapConfirmed becomes ACTION_UP, so downstream
	            // handling sees the confirmed tap end.
	            if (a_oEvent.getAction() == ACTION_FAKE) {
	                a_oEvent.setAction(MotionEvent.ACTION_UP);
	            
	            } else if (result) {
	                // Events the detector consumed, such as a fling or a double-tap sequence, are
	                // cancelled for downstream.
	                a_oEvent.setAction(MotionEvent.ACTION_CANCEL);
	                
	            } else if (a_oEvent.getAction() == MotionEvent.ACTION_UP) {
	            	m_oListener.onTouchUp();
	            }
	        }
		}
	}
	
	/**
	 * Sets this gesture filter behavior.
	 * @param a_nMode	The behavior mode.
	 */
	public void setMode(int a_nMode) {
		m_nMode = a_nMode;
	}
	
	/**
	 * Returns this gesture filter behavior mode.
	 * @return the mode.
	 */
	public int getMode() {
		return m_nMode;
	}
	
	/**
	 * Enables or disables this gesture filter.
	 * @param a_bEnabled		False to disable it.
	 */
	public void setEnabled(boolean a_bEnabled) {
		m_bRunning = a_bEnabled;
	}

    public void setSwipeMaxDistance(int a_nDistance) {
    	m_nSwipeMaxDistance = a_nDistance;
    }
    public void setSwipeMinDistance(int a_nDistance) {
    	m_nSwipeMinDistance = a_nDistance;
    }
    public void setSwipeMinVelocity(int a_nVelocity) {
    	m_nSwipeMinVelocity = a_nVelocity;
    }
    
    public int getSwipeMaxDistance() {
    	return m_nSwipeMaxDistance;
    }
    public int getSwipeMinDistance() {
    	return m_nSwipeMinDistance;
    }
    public int getSwipeMinVelocity() {
    	return m_nSwipeMinVelocity;
    }


	@Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float a_fDistanceX, float a_fDistanceY) {
		// The position passed on is the gesture's start point (e1), not the current finger.
		// Returning false leaves scrolls unconsumed.
		m_oListener.onScroll(a_fDistanceX, a_fDistanceY, e1.getX(), e1.getY());
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float a_fVelocityX, float a_fVelocityY) {

        boolean result = false;

        float diffAbsX = Math.abs(e1.getX() - e2.getX());
        float diffAbsY = Math.abs(e1.getY() - e2.getY());
        float velocityAbsX = Math.abs(a_fVelocityX);
        float velocityAbsY = Math.abs(a_fVelocityY);


        //In case you want your swipe detection area to be limited
        //to some margins
        if (diffAbsX > m_nSwipeMaxDistance || diffAbsY > m_nSwipeMaxDistance) {
            return false; //too far. constrained in area
        }

        // The horizontal axis is tested first, so a diagonal fling that passes both tests is
        // reported as left or right. For example, dx 150 and dy 200 at high speed gives SWIPE_LEFT
        // or SWIPE_RIGHT.
        if (velocityAbsX > m_nSwipeMinVelocity && diffAbsX > m_nSwipeMinDistance) {
            if (e1.getX() > e2.getX()) { // right to left swipe

                m_oListener.onSwipe(SWIPE_LEFT, e1.getX(), e1.getY(), a_fVelocityX, a_fVelocityY);

            } else {

            	m_oListener.onSwipe(SWIPE_RIGHT, e1.getX(), e1.getY(), a_fVelocityX, a_fVelocityY);

            }
            // Returning true marks the event consumed, which in MODE_DYNAMIC cancels it for
            // downstream.
            result = true;
        }
        else if (velocityAbsY > m_nSwipeMinVelocity && diffAbsY > m_nSwipeMinDistance) {
            // Screen y grows downward, so a start below the end is an upward swipe.
            if (e1.getY() > e2.getY()) { // bottom to top swipe

            	m_oListener.onSwipe(SWIPE_UP, e1.getX(), e1.getY(), a_fVelocityX, a_fVelocityY);

            } else {

            	m_oListener.onSwipe(SWIPE_DOWN, e1.getX(), e1.getY(), a_fVelocityX, a_fVelocityY);

            }
            result = true;
        }

        return result;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent ev) {
        return false;
    }

    @Override
    public boolean onDoubleTap(MotionEvent ev) {
    	m_oListener.onDoubleTap(ev.getX(), ev.getY());

        return false;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent ev) {
        // Returning true for every event of the double-tap sequence makes MODE_DYNAMIC cancel
        // them.
        return true;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent ev) {
        if (m_nMode == MODE_DYNAMIC) {
            // This changes the action of the same MotionEvent object. If the host forwards
            // Activity events to onTouchEvent, it comes back there and becomes ACTION_UP.
            ev.setAction(ACTION_FAKE);
            m_oContext.dispatchTouchEvent(ev);

        }
        
        m_oListener.onSingleTap(ev.getX(), ev.getY());
        return false;
    }
    
    
    /* ------------------------ MULTITOUCH EVENTS */
    
    @Override
	public synchronized boolean onScale(ScaleGestureDetector a_oDetector) {
    	
    	// Returning true makes the detector take the current span as its new baseline. Returning
    	// false lets the factor keep building against the old span.
    	if (a_oDetector.getScaleFactor() > 0.05f) {
    		m_oListener.onScale(a_oDetector.getFocusX(), a_oDetector.getFocusY(), a_oDetector.getScaleFactor());
        	return true;
    	}
    	
    	return false;
	}

	@Override
	public synchronized boolean onScaleBegin(ScaleGestureDetector a_oDetector) {
		// Returning true lets the detector go on delivering onScale for this gesture.
		return true;
	}

	@Override
	public synchronized void onScaleEnd(ScaleGestureDetector a_oDetector) {
		
	}
}
