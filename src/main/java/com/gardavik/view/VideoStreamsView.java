/*
 * Shows a two-party video call inside one view group: a remote renderer fills the whole view and a
 * smaller local renderer sits over it. Both renderers share one EGL context. init builds them,
 * clear releases them, and init must run again before the view is next measured or laid out. Each
 * measure and layout pass sizes the local preview from TalkApi percentages and centres it in its
 * box. The getters wrap each renderer as a VideoRenderer so video tracks can draw into it.
 */
package com.gardavik.view;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.gardavik.api.TalkApi;
import com.gardavik.talk.Log;

import org.webrtc.EglBase;
import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoRenderer;

public class VideoStreamsView extends ViewGroup
{
	private static final String TAG = "RenderLayout";
	private EglBase mRootEglBase;
	private SurfaceViewRenderer mLocalRenderer;
	private SurfaceViewRenderer mRemoteRenderer;
	/**
	 * Both renderers report to this one listener, which only logs the first frame and each
	 * resolution change.
	 */
	RendererCommon.RendererEvents mRendererEvents = new RendererCommon.RendererEvents()
	{
		@Override
		public void onFirstFrameRendered()
		{
			Log.d(TAG, "first frame rendered");
		}
		@Override
		public void onFrameResolutionChanged(final int videoWidth, final int videoHeight, final int rotation)
		{
			Log.d(TAG, "frame res changed:" + videoWidth + "," + videoHeight + "," + rotation);
		}
	};
	public VideoStreamsView(final Context context)
	{
		super(context);
	}
	public VideoStreamsView(final Context context, final AttributeSet attrs)
	{
		super(context, attrs);
	}
	public VideoStreamsView(final Context context, final AttributeSet attrs, final int defStyle)
	{
		super(context, attrs, defStyle);
	}
	public VideoStreamsView(final Context activityContext, final Point displaySize)
	{
		super(activityContext );
	}
	public void onPause()
	{

	}
	public void onResume()
	{

	}
	public void setLocalToLeftBottom(boolean isLeftBottom)
	{

	}
	public void setZOrderOnTop(boolean onTop)
	{

	}
	/**
	 * Must run before measuring, layout or the getters, since they use both renderers without null
	 * checks. Both renderers share one EGL context so frames can be drawn from it. The released
	 * renderers of a cleared call are taken off the view first.
	 */
	public void init(Context ctx)
	{
		removeAllViews();
		mRootEglBase = EglBase.create();
		mRemoteRenderer = new SurfaceViewRenderer(ctx);
		addView(mRemoteRenderer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		mRemoteRenderer.init(mRootEglBase.getEglBaseContext(), mRendererEvents);
		mRemoteRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
		mRemoteRenderer.setMirror(false);
		// The remote surface stays below the window, and the local one is made a media overlay, so
		// the preview draws above the remote video.
		mRemoteRenderer.setZOrderOnTop(false);
		mLocalRenderer = new SurfaceViewRenderer(ctx);
		addView(mLocalRenderer, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		mLocalRenderer.init(mRootEglBase.getEglBaseContext(), mRendererEvents);
		mLocalRenderer.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
		// The local preview starts mirrored; setMirror can change this later.
		mLocalRenderer.setMirror(true);
		mLocalRenderer.setZOrderMediaOverlay(true);
	}
	public void setMirror(boolean mirror)
	{
		mLocalRenderer.setMirror(mirror);
	}
	/**
	 * After this the renderers and the EGL base are released and null, so init must run again
	 * before the next measure or layout.
	 */
	public void clear()
	{
		// Each check lets clear run safely before init or twice in a row.
		if (mLocalRenderer != null)
		{
			mLocalRenderer.release();
			mLocalRenderer = null;
		}
		if (mRemoteRenderer != null)
		{
			mRemoteRenderer.release();
			mRemoteRenderer = null;
		}
		if (mRootEglBase != null)
		{
			mRootEglBase.release();
			mRootEglBase = null;
		}
	}
	public EglBase.Context getEglContext()
	{
		return mRootEglBase.getEglBaseContext();
	}
	/**
	 * Each call makes a new wrapper around the same renderer surface.
	 */
	public VideoRenderer getLocalRenderer()
	{
		return new VideoRenderer(mLocalRenderer);
	}
	public VideoRenderer getRemoteRenderer()
	{
		return new VideoRenderer(mRemoteRenderer);
	}
	public void refresh()
	{
		// Asks both renderers to measure and lay out again, through onMeasure and onLayout below.
		mLocalRenderer.requestLayout();
		mRemoteRenderer.requestLayout();
	}
	@Override
	public boolean shouldDelayChildPressedState()
	{
		return false;
	}
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// getDefaultSize returns the offered size for AT_MOST and EXACTLY specs, so the view takes
		// all the space it is given. An UNSPECIFIED spec would yield Integer.MAX_VALUE.
		int width = getDefaultSize(Integer.MAX_VALUE, widthMeasureSpec);
		int height = getDefaultSize(Integer.MAX_VALUE, heightMeasureSpec);
		setMeasuredDimension(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		mRemoteRenderer.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		// The local preview is capped, not fixed: with a width of 1000 and a percentage of 25 it
		// may be up to 250 wide. Aspect-fit scaling can make it smaller.
		int localRenderWidth = View.MeasureSpec.makeMeasureSpec(width * TalkApi.LOCAL_WIDTH / 100, View.MeasureSpec.AT_MOST);
		int localRenderHeight = View.MeasureSpec.makeMeasureSpec(height * TalkApi.LOCAL_HEIGHT / 100, View.MeasureSpec.AT_MOST);
		mLocalRenderer.measure(localRenderWidth, localRenderHeight);
	}
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		int width = r - l;
		int height = b - t;
		mRemoteRenderer.layout(0, 0, width, height);
		// This recomputes the same percentage box used in onMeasure, now from the laid-out size.
		int localWidth = width * TalkApi.LOCAL_WIDTH / 100;
		int localHeight = height * TalkApi.LOCAL_HEIGHT / 100;
		int localOffsetX = width * TalkApi.LOCAL_X / 100;
		int localOffsetY = height * TalkApi.LOCAL_Y / 100;
		int videoWidth = mLocalRenderer.getMeasuredWidth();
		int videoHeight = mLocalRenderer.getMeasuredHeight();
		// Centres the measured preview in its box. For example, a 250-wide box holding a 200-wide
		// preview shifts the preview right by (250 - 200) / 2 = 25.
		localOffsetX += (localWidth - videoWidth) / 2;
		localOffsetY += (localHeight - videoHeight) / 2;
		Log.d(TAG, "layout to:" + localOffsetX + "," + localOffsetY + "," + videoWidth + "," + videoHeight);
		mLocalRenderer.layout(localOffsetX, localOffsetY, localOffsetX + videoWidth, localOffsetY + videoHeight);
	}
}
