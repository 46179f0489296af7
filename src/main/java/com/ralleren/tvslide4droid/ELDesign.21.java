package com.ralleren.tvslide4droid;
import android.graphics.Point;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.BaseInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.Transformation;

public class ELDesign extends ELBase {
	private static final String TAG = "ELDesign";
    
	XMLDesign xmlDesign=null;

	/**
	 * Screen ratio management
	 */
	public class ScreenRatio {
		float x;
		float y;
		
		ScreenRatio(XMLDesign design, int currentActivityWidth, int currentActivityHeight) {
			// This constructor always takes the unit branch, so the ratio built in applyAnimation
			// is 1,1 and design coordinates pass through unscaled.
			this(design, currentActivityWidth, currentActivityHeight, true);
		}
		ScreenRatio(XMLDesign design, int currentActivityWidth, int currentActivityHeight, boolean unitRatio) {
			if (unitRatio) {
				x = 1;
				y = 1;
			} else {
				if (design!=null) {
					// Design size over activity size, e.g. a 1920-wide design shown in 960 gives x
					// = 2.0.
					x = (float)design.viewWidth/(float)currentActivityWidth;
					y = (float)design.viewHeight/(float)currentActivityHeight;
				} else {
					Point realSize = TVUtils.getRealDisplaySize();
					x = (float)realSize.x/(float)currentActivityWidth;
					y = (float)realSize.y/(float)currentActivityHeight;
				}
			}
		}
		
		public boolean isEqual(ScreenRatio other) {
			return (other.x==x && other.y==y);
		}
	}

	/**
	 * Custom animation customize for tremblottant
	 */
	public static class MyShakingAnimation extends Animation {
		float lastTime = 0;
		float oldAngle = 0;
		View view;
		float amplitude;
		float x,y;
		
		public MyShakingAnimation(View aView, float aX, float aY, float ampli) {
			view = aView;
			x = aX;
			y = aY;
			amplitude = ampli;
		}
		
	    @Override
	    protected void applyTransformation(float interpolatedTime, Transformation t) {
	    	// Compute a new position only when the time has moved enough
	    	if (Math.abs(lastTime-interpolatedTime)>0.01f) {
		    	// Each step jumps roughly to the opposite side, ±25, of the last angle.
		    	float angle = oldAngle + 180 + (float)(Math.random()*50-25);
		    	if (angle>360) angle-=360;
		    	view.setTranslationX((float)(x + Math.sin(angle)*amplitude));
		    	view.setTranslationY((float)(y + Math.cos(angle)*amplitude));
	    		lastTime = interpolatedTime;
	    	}
	    }
	}
	/**
	 * Custom animation customize for pulse
	 */
	public static class MyPulseAnimation extends Animation {
		View view;
		float amplitude;
		float x,y;
		
		public MyPulseAnimation(View aView, float aX, float aY, float ampli) {
			view = aView;
			x = aX;
			y = aY;
			amplitude = ampli;
			view.setPivotX(x);
			view.setPivotY(y);
		}
		
	    @Override
	    protected void applyTransformation(float interpolatedTime, Transformation t) {
	    	float scale = 1;
	    	// Scale follows cos(2t)·amplitude over the first half and is floored at 1. With
	    	// amplitude 1.5 it starts at 1.5, and by t = 0.5 it gives about 0.81, which is clamped
	    	// to 1. The second half stays at 1.
	    	if (interpolatedTime<=0.5f) scale = (float)Math.cos(interpolatedTime * 2) * amplitude;
	    	scale=Math.max(1f, scale);
	    	view.setScaleX(scale);
	    	view.setScaleY(scale);
	    }
	}
	/**
	 * Custom animation customize for pendule
	 */
	public static class MyPendulumAnimation extends Animation {
		View view;
		float amplitude;
		float x,y;
		int axis;
		private static final int AXIS_X=1;
		private static final int AXIS_Y=2;
		private static final int AXIS_Z=4;
		
		public MyPendulumAnimation(View aView, float aX, float aY, float ampli, int aAxis) {
			view = aView;
			x = aX;
			y = aY;
			amplitude = ampli;
			axis = aAxis;
			view.setPivotX(x);
			view.setPivotY(y);
		}
		
	    @Override
	    protected void applyTransformation(float interpolatedTime, Transformation t) {
	    	// The angle sweeps from −amplitude/2 to +amplitude/2. For example, 45 gives −22.5 →
	    	// 22.5.
	    	float angle = -amplitude/2f+amplitude*interpolatedTime;
	    	// axis is a bit mask, so several rotations can apply at once.
	    	if ((axis & AXIS_X)==AXIS_X) view.setRotationX(angle);
	    	if ((axis & AXIS_Y)==AXIS_Y) view.setRotationY(angle);
	    	if ((axis & AXIS_Z)==AXIS_Z) view.setRotation(angle);
	    }
	}
	/**
	 * Custom animation customize for opacity change animation
	 */
	public static class MyOpacityAnimation extends Animation {
		private final View view;
		private final float fromX;
		private final float toX;
		/**
		 * Starts at −1 so the first frame, even at time 0, always sets alpha.
		 */
		private float lastTime = -1;

		private static final String TAG = "MyTranslateAnimation";
		
		public MyOpacityAnimation(final View aView, final float fX, final float tX) {
			view=aView;
			fromX=fX;
			toX=tX;
		}
		
		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			if (interpolatedTime!=lastTime) {
				lastTime=interpolatedTime;
				float newOpacity = fromX;
				if (fromX!=toX) newOpacity = fromX + ((toX-fromX) * interpolatedTime);
				view.setAlpha(newOpacity);
			}
		}
	}
	/**
	 * Custom animation customize for flottant
	 */
	public static class MyFloatingAnimation extends Animation {
		View view;
		private final float amplitude;
		private final float x,y;
		
		public MyFloatingAnimation(View aView, float aX, float aY, float ampli) {
			view = aView;
			x = aX;
			y = aY;
			amplitude = ampli;
		}
		
	    @Override
	    protected void applyTransformation(float interpolatedTime, Transformation t) {
	    	double angle = interpolatedTime*2*Math.PI;
	    	float newHorAdd = (float)(Math.sin(angle)*amplitude);
	    	// cos·sin·2 equals sin(2·angle), so the vertical offset cycles twice per horizontal
	    	// cycle and traces a figure eight.
	    	float newVerAdd = (float)(Math.cos(angle)*Math.sin(angle)*amplitude*2);
	    	view.setTranslationX(x+newHorAdd);
	    	view.setTranslationY(y+newVerAdd);
	    }
	}
	
	/**
	 * Plays the animations of the design objects
	 */
	public class DesignPlayer {
		private String TAG = "DesignPlayer";

		/**
		 * Apply the effect on the object
		 * @param xmlDesign design holding the object
		 * @param view design view
		 * @param obj DesignObject to update
		 * @param reverse if we need to do the reverse action
		 * @param UIThread if true, the view is not hidden when removed without effect
		 */
		private void applyAnimation(XMLDesign xmlDesign,
				TVDesignView view,
				final XMLDesignObject obj,
				boolean reverse,
				boolean UIThread) {
			String fName = TAG+"/applyAnimation";
			// Without disappear effect nor fade out, the object is hidden and freed at once
			if (reverse==true &&
					(obj.objg.paramsupp & 0xc0)==0 &&
					(obj.objg.effetDispName.equalsIgnoreCase("aucun") ||
							obj.objg.effetDispName.equalsIgnoreCase("cut"))) {
				final View viewToHide = obj.view;
				if (TVLog.logLevel>=2) TVLog.i(fName, "Removing object "+obj.toString()+" view "+((obj.view!=null)?obj.view.toString():"null"));
				// When UIThread is true the view is left as it is and only freed.
				if (viewToHide!=null && UIThread==false) {
					new BlockingOnUIRunnable(TVPrefs.mainActivity, new BlockingOnUIRunnableListener() {
						@Override
						public void onRunOnUIThread() {
							viewToHide.setVisibility(View.GONE);
							viewToHide.setAlpha(0);
						}
					}).startOnUiAndWait();
				}
				freeObject(view, obj);
				obj.objg.finished=true;
				return;
			}
			
			XMLDesignObjectG objg=obj.objg;
			
			ScreenRatio ratio = new ScreenRatio(xmlDesign, xmlDesign.params.resx, xmlDesign.params.resy);

			final float x0 = obj.objg.dx*ratio.x;
			final float y0 = obj.objg.dy*ratio.y;
			final float x1 = obj.objg.tx*ratio.x;
			final float y1 = obj.objg.ty*ratio.y;
			// Initialize the position in any case
			initPosition(obj, ratio);
			if(objg.visible) {
				// Apply animation
				final View objView = obj.view;
				if (objView!=null) {
					String effectName;
					String effectParam;
					if (reverse==false) {
						effectName = objg.effetAppName;
						effectParam = objg.effetAppParam;
					} else {
						effectName = objg.effetDispName;
						effectParam = objg.effetDispParam;
					}
					if (TVLog.logLevel>=2) TVLog.i(fName, "Effect: "+effectName+" / "+effectParam);
					int effetSpeed;
					if (reverse==false) {
						effetSpeed = objg.effetAppSpeed;
					} else {
						effetSpeed = objg.effetDispSpeed;
					}
					long duration;
					switch(effetSpeed) {
					case 0: duration = 4000; break;
					case 3: duration = 1000; break;
					case 2: duration = 2000; break;
					default: duration = 3000; break;
					}
					// Speed code to base time: 0 → 4000 ms, 2 → 2000, 3 → 1000, any other → 3000.
					// With animSpeed 2, code 0 gives 2000 ms.
					duration = duration/TVPrefs.animSpeed;
					AnimationSet animSet = null;
					BaseInterpolator interpolator = null;
					if (effectName.equals("bouger") || effectName.equals("ralentir")) {
						Animation anim=null;
						float startX=0, endX=0, startY=0, endY=0;
						
						int iTransAnim = 0;
						if (effectParam.equals("gauche")){
							// Left entry starts one object width off the left edge, and right
							// entry starts at the design's right edge. Top and bottom work the
							// same way with height and resy.
							startX = -objg.tx*ratio.x;
							startY = objg.dy*ratio.y;
							endX = objg.dx*ratio.x;
							endY = startY;
							iTransAnim=1;
						} else
							if (effectParam.equals("droite")){
								startX = ELDesign.this.xmlDesign.params.resx;
								startY = objg.dy*ratio.y;
								endX = objg.dx*ratio.x;
								endY = startY;
								iTransAnim=1;
							} else
								if (effectParam.equals("haut")){
									startX = objg.dx*ratio.x;
									startY = -objg.ty*ratio.y;
									endX = startX;
									endY = objg.dy*ratio.y;
									iTransAnim=1;
								} else
									if (effectParam.equals("bas")){
										startX = objg.dx*ratio.x;
										startY = ELDesign.this.xmlDesign.params.resy;
										endX = startX;
										endY = objg.dy*ratio.y;
										iTransAnim=1;
									} else
										if (effectParam.equals("haut gauche")){
											startX = -objg.tx*ratio.x;
											startY = -objg.ty*ratio.y;
											endX = objg.dx*ratio.x;
											endY = objg.dy*ratio.y;
											iTransAnim=1;
										} else
											if (effectParam.equals("haut droite")){
												startX = ELDesign.this.xmlDesign.params.resx;
												startY = -objg.ty*ratio.y;
												endX = objg.dx*ratio.x;
												endY = objg.dy*ratio.y;
												iTransAnim = 1;
											} else
												if (effectParam.equals("bas droite")){
													startX = ELDesign.this.xmlDesign.params.resx;
													startY = ELDesign.this.xmlDesign.params.resy;
													endX = objg.dx*ratio.x;
													endY = objg.dy*ratio.y;
													iTransAnim = 1;
												} else
													if (effectParam.equals("bas gauche")){
														startX = -objg.tx*ratio.x;
														startY = ELDesign.this.xmlDesign.params.resy;
														endX = objg.dx*ratio.x;
														endY = objg.dy*ratio.y;
														iTransAnim = 1;
													}

						if (iTransAnim>0){
							
							// A reverse swaps start and end, so the object leaves toward the side
							// it came in from.
							if(reverse==false) {
								anim = new MyTranslateAnimation(objView, startX, endX, startY, endY);
							} else {
								anim = new MyTranslateAnimation(objView, endX, startX, endY, startY);
							}
							anim.setDuration(duration);
			    			animSet = new AnimationSet(true);
			    			animSet.addAnimation(anim);
			    			// "ralentir" slows into place on appearance and speeds up on the way
			    			// out.
			    			if (effectName.equals("ralentir")) {
			    				if (reverse==false) {
			    					interpolator = new DecelerateInterpolator(1.5f);
			    				} else {
			    					interpolator = new AccelerateInterpolator(1.5f);
			    				}
			    			} else {
			    				interpolator = null;
			    			}
						}
					} else
						if (effectName.equals("zoom")){ // ZOOM
							float scale_centre_x, scale_centre_y;
							scale_centre_x = x0;
							scale_centre_y = y0;
							float startScaleX=0, startScaleY=0, endScaleX=0, endScaleY=0;

							int iZoomAnim = 0;
							if (effectParam.equals("centre")){
								// Pivot at the object's centre, so it grows out from the middle.
								scale_centre_x = x0+objg.tx*ratio.x/2;
								scale_centre_y = y0+objg.ty*ratio.y/2;
								iZoomAnim=1;
								startScaleX = 0;
								startScaleY = 0;
								endScaleX = 1;
								endScaleY = 1;
							} else
								if (effectParam.equals("centre1")){
									scale_centre_x = x0+objg.tx*ratio.x/2;
									scale_centre_y = y0+objg.ty*ratio.y/2;
									iZoomAnim=2;
									startScaleX = 0;
									startScaleY = 0;
									endScaleX = 1;
									endScaleY = 1;
									if (reverse==false) {
										// Tension 5 gives a strong bounce past full size on
										// appearance and a pull-back before shrinking on
										// disappearance.
										interpolator = new OvershootInterpolator(5);
									} else {
										interpolator = new AnticipateInterpolator(5);
									}
								} else
									if (effectParam.equals("vers la d")){
										// Pivot on the left edge with only X scaled from 0, so the
										// object unfolds rightward. The other three cases use the
										// matching opposite edge.
										scale_centre_x = x0+0;
										scale_centre_y = y0+objg.ty*ratio.y/2;
										iZoomAnim = 3;
										startScaleX = 0;
										startScaleY = 1;
										endScaleX = 1;
										endScaleY = 1;
									} else
										if (effectParam.equals("vers la g")){
											scale_centre_x = x0+objg.tx*ratio.x;
											scale_centre_y = y0+objg.ty*ratio.y/2;
											iZoomAnim = 3;
											startScaleX = 0;
											startScaleY = 1;
											endScaleX = 1;
											endScaleY = 1;
										} else
											if (effectParam.equals("vers le h")){
												scale_centre_x = x0+objg.tx*ratio.x/2;
												scale_centre_y = y0+0;
												iZoomAnim = 3;
												startScaleX = 1;
												startScaleY = 0;
												endScaleX = 1;
												endScaleY = 1;
											} else
												if (effectParam.equals("vers le b")){
													scale_centre_x = x0+objg.tx*ratio.x/2;
													scale_centre_y = y0+objg.ty*ratio.y;
													iZoomAnim = 3;
													startScaleX = 1;
													startScaleY = 0;
													endScaleX = 1;
													endScaleY = 1;
												}

							if (iZoomAnim>0){
								ScaleAnimation Sanim = null;
								
								if (reverse==false) {
									Sanim = new ScaleAnimation(
											startScaleX, endScaleX, // X
											startScaleY, endScaleY, // Y
											Animation.ABSOLUTE, scale_centre_x, // centre de reduction X
											Animation.ABSOLUTE, scale_centre_y  // centre de reduction Y
											);
									Sanim.setDuration(duration);
					    			animSet = new AnimationSet(true);
					    			animSet.addAnimation(Sanim);
								} else {
									Sanim = new ScaleAnimation(
											endScaleX, startScaleX, // X
											endScaleY, startScaleY, // Y
											Animation.ABSOLUTE, scale_centre_x, // centre de reduction X
											Animation.ABSOLUTE, scale_centre_y  // centre de reduction Y
											);
									Sanim.setDuration(duration);
				                    animSet = new AnimationSet(true);
				                    animSet.addAnimation(Sanim);
								}
							}
						} else
							if (effectName.equals("permanent")){ // PERMANENT
								// "flottant zoom" also starts with "flottant", so it gets the
								// floating path plus the zoom added below. "flottant inverse"
								// negates the amplitude.
								if (effectParam.startsWith("flottant")) {
									int ampli = obj.objg.paramsupp1==0?100:obj.objg.paramsupp1;
									ampli = effectParam.equals("flottant inverse")?-ampli:ampli;
									MyFloatingAnimation fanim = new MyFloatingAnimation(objView, x0, y0, ampli);
									// One floating loop takes ten times the base duration, e.g.
									// 30000 ms for the default speed at animSpeed 1.
									fanim.setDuration(duration*10);
									fanim.setRepeatMode(Animation.RESTART);
						            fanim.setRepeatCount(Animation.INFINITE);
					    			animSet = new AnimationSet(true);
					    			animSet.addAnimation(fanim);
						      		if (effectParam.equals("flottant zoom")) {
						      			// Zoom on the center
						      			ScaleAnimation fzanim = new ScaleAnimation (1.0f, 2.0f, 1.0f, 2.0f, Animation.ABSOLUTE, x0+x1/2, Animation.ABSOLUTE, y0+y1/2);
										fzanim.setDuration(duration*10);
						      			fzanim.setRepeatMode(Animation.REVERSE);
						      			fzanim.setRepeatCount(Animation.INFINITE);
						      			fzanim.setInterpolator(new AccelerateDecelerateInterpolator());
						      			animSet.addAnimation(fzanim);
						      		}
								} else
									if (effectParam.equals("caoutchouc")) {
										// paramsupp1 is a percent, defaulting to 10. With 20, X
										// goes 0.8→1.2 while Y goes 1.2→0.8, and back.
										float scale = obj.objg.paramsupp1==0?0.1f:obj.objg.paramsupp1/100f;
										ScaleAnimation zanim = new ScaleAnimation (1.0f-scale, 1.0f+scale, 1.0f+scale, 1.0f-scale, Animation.ABSOLUTE, x0+x1/2, Animation.ABSOLUTE, y0+y1/2);
										zanim.setDuration(duration/10);
										zanim.setRepeatMode(Animation.REVERSE);
										zanim.setRepeatCount(Animation.INFINITE);
						      			interpolator = new AccelerateDecelerateInterpolator();
						    			animSet = new AnimationSet(true);
						    			animSet.addAnimation(zanim);
									} else
										if (effectParam.equals("zoom")) {
											ScaleAnimation zanim = new ScaleAnimation (1.0f, 2.0f, 1.0f, 2.0f, Animation.ABSOLUTE, x0+x1/2, Animation.ABSOLUTE, y0+y1/2);
											zanim.setDuration(duration*10);
											zanim.setRepeatMode(Animation.REVERSE);
											zanim.setRepeatCount(Animation.INFINITE);
							      			interpolator = new AccelerateDecelerateInterpolator();
							    			animSet = new AnimationSet(true);
							    			animSet.addAnimation(zanim);
										} else
											if (effectParam.equals("clignottant") || effectParam.equals("clignotant")) {
												MyBlinkingAnimation anim = new MyBlinkingAnimation(objView, 0.75f);
												anim.setDuration(duration);
												anim.setRepeatMode(Animation.RESTART);
												anim.setRepeatCount(Animation.INFINITE);
								    			animSet = new AnimationSet(true);
								    			animSet.addAnimation(anim);
											} else
												if (effectParam.equals("tremblottant")) {
													// paramsupp1 is in tenths of a pixel of offset,
													// defaulting to 5. For example, 30 gives 3.
													float ampli = obj.objg.paramsupp1==0?5:obj.objg.paramsupp1/10.0f;
													MyShakingAnimation anim = new MyShakingAnimation(objView, x0, y0, ampli);
													anim.setDuration(duration);
													anim.setRepeatMode(Animation.RESTART);
										            anim.setRepeatCount(Animation.INFINITE);
								    				animSet = new AnimationSet(true);
								    				animSet.addAnimation(anim);
												} else
													if (effectParam.startsWith("rotation")) {
														float startA, endA;
														// A name ending in "inverse" turns from 360 to 0.
														if (effectParam.endsWith("inverse")) {
															startA=360;
															endA=0;
														} else {
															startA=0;
															endA=360;
														}
														RotateAnimation anim = new RotateAnimation(startA, endA, x0+x1/2, y0+y1/2);
														anim.setDuration(duration);
														anim.setRepeatMode(Animation.RESTART);
											            anim.setRepeatCount(Animation.INFINITE);
											            animSet = new AnimationSet(true);
											            animSet.addAnimation(anim);
													} else
														if (effectParam.equals("pendule")) {
															// The full swing is in degrees, defaulting to 45, so
															// the view tilts from −22.5 to +22.5. The pivot is
															// the view's own middle.
															float ampli = obj.objg.paramsupp1==0?45:obj.objg.paramsupp1;
															MyPendulumAnimation anim = new MyPendulumAnimation(objView, x1/2, y1/2, ampli, MyPendulumAnimation.AXIS_Z);
															anim.setDuration(duration/5);
															anim.setRepeatMode(Animation.REVERSE);
												            anim.setRepeatCount(Animation.INFINITE);
															interpolator = new AccelerateDecelerateInterpolator();
										     				animSet = new AnimationSet(true);
								    						animSet.addAnimation(anim);
														} else
															if (effectParam.equals("vers la g")) {
																// With no distance given, it travels to minus its
																// width, just off the left edge. Otherwise it moves
																// paramsupp1 design units to the left, then
																// restarts.
																float endX = obj.objg.paramsupp1==0?-x1:x0-obj.objg.paramsupp1*ratio.x;
																MyTranslateAnimation anim = new MyTranslateAnimation(objView, x0, endX, y0, y0);
																anim.setDuration(duration*10);
																anim.setRepeatMode(Animation.RESTART);
													            anim.setRepeatCount(Animation.INFINITE);
											   			    	animSet = new AnimationSet(true);
											        			animSet.addAnimation(anim);
															} else
																if (effectParam.equals("vers la d")) {
																	float endX = obj.objg.paramsupp1==0?ELDesign.this.xmlDesign.params.resx:x0+obj.objg.paramsupp1*ratio.x;
																	MyTranslateAnimation anim = new MyTranslateAnimation(objView, x0, endX, y0, y0);
																	anim.setDuration(duration*10);
																	anim.setRepeatMode(Animation.RESTART);
														            anim.setRepeatCount(Animation.INFINITE);
												   			    	animSet = new AnimationSet(true);
												        			animSet.addAnimation(anim);
																} else
																	if (effectParam.equals("vers le h")) {
																		float endY = obj.objg.paramsupp1==0?-objg.ty:objg.dy-obj.objg.paramsupp1*ratio.y;
																		MyTranslateAnimation anim = new MyTranslateAnimation(objView, x0, x0, y0, endY);
																		anim.setDuration(duration*10);
																		anim.setRepeatMode(Animation.RESTART);
															            anim.setRepeatCount(Animation.INFINITE);
													   			    	animSet = new AnimationSet(true);
													        			animSet.addAnimation(anim);
																	} else
																		if (effectParam.equals("vers le b")) {
																			float endY = obj.objg.paramsupp1==0?ELDesign.this.xmlDesign.params.resy:y0+obj.objg.paramsupp1*ratio.y;
																			MyTranslateAnimation anim = new MyTranslateAnimation(objView, x0, x0, y0, endY);
																			anim.setDuration(duration*10);
																			anim.setRepeatMode(Animation.RESTART);
																            anim.setRepeatCount(Animation.INFINITE);
														   			    	animSet = new AnimationSet(true);
														        			animSet.addAnimation(anim);
																		} else
																			if (effectParam.equals("pulse")) {
																				// paramsupp1 is the peak scale in tenths, defaulting
																				// to 1.5. For example, 20 gives 2.0.
																				float scale = obj.objg.paramsupp1==0?1.5f:obj.objg.paramsupp1/10.0f;
																				MyPulseAnimation anim = new MyPulseAnimation(objView, x1/2, y1/2, scale);
																				anim.setDuration(duration/5);
																				anim.setRepeatMode(Animation.REVERSE);
																	            anim.setRepeatCount(Animation.INFINITE);
														   			    		animSet = new AnimationSet(true);
														        				animSet.addAnimation(anim);
																			}
								} else
									if (effectName.equals("keyframer")) {
										// Keyframes need at least two nodes, because each animated
										// segment runs from one node to the next.
										if (objg.keyFNode.size()>1) {
											if (TVLog.logLevel>=2) TVLog.i(fName, "Keyframe with "+objg.keyFNode.size()+" nodes");
							    			animSet = new AnimationSet(true);
							    			int repeatMode=Animation.RESTART;
							    			int repeatCount=0;

							    			// Mode 1 plays back and forth forever, mode 2 loops
							    			// forever. Any other mode plays once, since
							    			// repeatCount stays 0.
							    			switch (objg.keyFMode) {
							    			case 1:
							    				if (TVLog.logLevel>=2) TVLog.i(fName, "Keyframe repeat mode pingpong");
								    			repeatMode=Animation.REVERSE;
							    				repeatCount=Animation.INFINITE;
							    				break;
							    			case 2:
							    				if (TVLog.logLevel>=2) TVLog.i(fName, "Keyframe repeat mode loop");
								    			repeatMode=Animation.RESTART;
							    				repeatCount=Animation.INFINITE;
							    				break;
							    			}
							    			
							    			for (int node=0; node<objg.keyFNode.size()-1; node++) {
							    				XMLDesignKeyFramerNode sNode = objg.keyFNode.get(node);
							    				XMLDesignKeyFramerNode dNode = objg.keyFNode.get(node+1);
							    				// Each segment starts at its first node's time and
							    				// lasts until the next node. Nodes at 0, 500 and
							    				// 1500 give segments 0–500 and 500–1500.
							    				long durationNode = dNode.ti-sNode.ti;
							    				if (TVLog.logLevel>=2) TVLog.i(fName, "From: "+sNode.toString()+" ("+sNode.ti+" - "+durationNode+")");
							    				if (TVLog.logLevel>=2) TVLog.i(fName, "  To: "+dNode.toString());
							    				
							    				// ALL Animations transformation (same Ti and Duration)
							    				MyTranslateAnimation anim = new MyTranslateAnimation(objView, sNode.dx, dNode.dx, sNode.dy, dNode.dy);
							    				anim.setStartOffset(sNode.ti);
												anim.setDuration(durationNode);
												anim.setInterpolator(new LinearInterpolator());
							    				animSet.addAnimation(anim);
							    				MySizeAnimation anim2 = new MySizeAnimation(objView, sNode.tx, dNode.tx, sNode.ty, dNode.ty);
							    				anim2.setStartOffset(sNode.ti);
							    				anim2.setDuration(durationNode);
												anim2.setInterpolator(new LinearInterpolator());
							    				animSet.addAnimation(anim2);
							    				MyRotationAnimation anim3 = new MyRotationAnimation(objView, sNode.rx, dNode.rx, sNode.ry, dNode.ry, sNode.rz, dNode.rz, x0+x1/2, y0+y1/2);
							    				anim3.setStartOffset(sNode.ti);
							    				anim3.setDuration(durationNode);
												anim3.setInterpolator(new LinearInterpolator());
							    				animSet.addAnimation(anim3);
							    				MyOpacityAnimation anim4 = new MyOpacityAnimation(objView, sNode.op/100f, dNode.op/100f);
							    				anim4.setStartOffset(sNode.ti);
							    				anim4.setDuration(durationNode);
												anim4.setInterpolator(new LinearInterpolator());
							    				animSet.addAnimation(anim4);
							    			}
											animSet.setRepeatMode(repeatMode);
											animSet.setRepeatCount(repeatCount);
										} else {
											if (TVLog.logLevel>=2) TVLog.i(fName, "No keyframe nodes");
										}
									}
					// Fade in on appearance (0x30) or fade out on disappearance (0xc0)
					if ((reverse==false && (objg.paramsupp & 0x30)!=0) ||
							(reverse==true && (objg.paramsupp & 0xc0)!=0)) {
						Animation fanim;
						if (animSet==null) animSet = new AnimationSet(true);
						if (reverse==false) fanim = new AlphaAnimation(0.0f, 1.0f);
						else fanim = new AlphaAnimation(1.0f, 0.0f);
			            // 0x50 holds one bit from the fade-in group (0x30) and one from the
			            // fade-out group (0xc0). If the bit for the current direction is set, the
			            // fade lasts 2500 ms, otherwise 1000 ms, both divided by animSpeed.
			            if ((objg.paramsupp & 0x50)!=0) fanim.setDuration(2500/TVPrefs.animSpeed);
			            else fanim.setDuration(1000/TVPrefs.animSpeed);
		    			animSet.addAnimation(fanim);
					}
					// With no effect and no fade, a 1 ms alpha step is used as a cut. An
					// AnimationSet then always exists, so the fill and end listener below still
					// apply.
					if (animSet==null) {
		    			if (TVLog.logLevel>=2) TVLog.i(fName, "No animation, adding cut");
		    			animSet = new AnimationSet(true);
		    			Animation anim;
		    			if (reverse==false) anim = new AlphaAnimation(0.0f, 1.0f);
		    			else anim = new AlphaAnimation(1.0f, 0.0f);
		                anim.setDuration(1);
		    			animSet.addAnimation(anim);
					}
					if (animSet!=null) {
						// Effects that set no interpolator run linearly.
						if (interpolator!=null) {
							animSet.setInterpolator(interpolator);
						} else {
			    			animSet.setInterpolator(new LinearInterpolator());
						}
		    			// Fill before keeps the first frame during the start offset. Fill after
		    			// keeps the last frame, e.g. alpha 0 after a fade-out.
		    			animSet.setFillEnabled(true);
		    			animSet.setFillBefore(true);
		    			animSet.setFillAfter(true);
		                animSet.setAnimationListener(new Animation.AnimationListener() {
							@Override
							public void onAnimationEnd(Animation animation) {
								final View endView = obj.view;
								if (endView!=null) {
									if (reverse==false) {
										if (TVLog.logLevel>=2) TVLog.i(fName, "AnimationEnd for object "+obj.toString());
									} else {
										if (TVLog.logLevel>=2) TVLog.i(fName, "AnimationEnd for object "+obj.toString()+" view "+((obj.view!=null)?obj.view.toString():"null"));
										new BlockingOnUIRunnable(TVPrefs.mainActivity, new BlockingOnUIRunnableListener() {
											@Override
											public void onRunOnUIThread() {
												endView.clearAnimation();
												endView.setVisibility(View.INVISIBLE);
											}
										}).startOnUiAndWait();
										obj.objg.finished=true;
									}
								}
							}
							@Override
							public void onAnimationRepeat(Animation animation) {
							}
							@Override
							public void onAnimationStart(Animation animation) {
							}
		                });
						if (animSet!=null) {
							if (reverse==false) {
								// TD times 100 gives the offset in milliseconds, so TD = 15 delays
								// the start by 1500 ms.
								animSet.setStartOffset(obj.objg.TD*100L); // Indicated in milliseconds
								// An appearance is not started here. The view is made invisible
								// first so it does not show before its start animation runs. The
								// set is stored with startAnimationPlayed false for later
								// playback.
								new BlockingOnUIRunnable(TVPrefs.mainActivity, new BlockingOnUIRunnableListener() {
									@Override
									public void onRunOnUIThread() {
										objView.setVisibility(View.INVISIBLE);
									}
								}).startOnUiAndWait();
								obj.startAnimationPlayed=false;
								obj.startAnimation=animSet;
							} else {
								// A disappearance starts at once on the UI thread.
								final AnimationSet animationSet = animSet;
								new BlockingOnUIRunnable(TVPrefs.mainActivity, new BlockingOnUIRunnableListener() {
									@Override
									public void onRunOnUIThread() {
										objView.startAnimation(animationSet);
									}
								}).startOnUiAndWait();
							}
						}
					}
				}
			}
		}
	}
	
}
