/*
 * Composes the game screen from seven fixed image layers and a map of named extra layers. They are
 * drawn into a back bitmap that is copied to a front bitmap, which onDraw stretches onto the
 * surface area. tick runs once per frame: it advances background scrolls, detects animation,
 * rebuilds the back buffer when renewFlag is set or something animates, applies one step of the
 * current transition, then renders the message window. setWipe starts a transition and isWipe
 * reports whether one is still running. initialize must run before tick or onDraw, since it
 * creates the layers, buffers and the overlay used by fades and mask wipes.
 */
package net.torrario.avg.dolphindivers_gp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TCanvasGamma extends View{
	
	//-------------------- オープンクラス -----------------------------------------
	public BitmapFactory.Options bitmapoptions;
	/**
	 * Index 0 is the background; the CG methods map their id to index id+1, so CG ids run 0 to 5.
	 */
	private TImage [] layer;
	/**
	 * Named extra layers, looked up by name; their drawing order comes from layerOrder, and a name
	 * listed there without an entry here is skipped when drawing.
	 */
	public Map<String,TImageEx>layerEx;
	/**
	 * One list of names per level; drawBackBuffer draws level 0 first, so higher levels and later
	 * names within a list end up on top.
	 */
	public List<String> [] layerOrder;
	//-------------------- 内部クラス ---------------------------------------------
	
	private class WipeStatus{
		/**
		 * Current transition number, 0 meaning none. setWipe2 turns 19 to 22 into 27, and tick
		 * treats 23 to 26 as background scrolls and 29 to 31 as shakes.
		 */
		int mode;
		/**
		 * Frames since the transition started; setWipe2 sets it to -1 so the first tick raises it
		 * to 0.
		 */
		int counter;
		/**
		 * For fades it is divided by 100 to give the step count; for the timed mask wipe (mode 28)
		 * it is the duration in uptime milliseconds.
		 */
		long time;
		int[] oldpixels;
		int[] backpixels;
		/**
		 * Uptime at the first frame of mode 28, from which elapsed time is measured.
		 */
		long timerStart;
	}
	private WipeStatus wipe=new WipeStatus();
	
	/**
	 * Overlay view, added above the main view, holding a copy of the outgoing screen; fades lower
	 * its alpha and mask wipes clear it block by block, so the new picture in the front buffer
	 * shows through.
	 */
	private class WipeView extends View{
		private Avg avg;
		private Canvas canvas;
		private Paint paint;
		private Bitmap image;
		private int alpha;
		private int[] pixelsImage;
		private byte[] pixelsMask=null;

		public WipeView(Context context){
			super(context);
			avg=(Avg)context;
			avg.addContentView(this, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.FILL_PARENT));
			paint=new Paint();
			paint.setColor(0);
			// Reads the enclosing view's tss, so the overlay can only be built after initialize
			// has stored it.
			image=Bitmap.createBitmap(tss.canvasWidth,tss.canvasHeight,Bitmap.Config.ARGB_8888);
			canvas=new Canvas(image);
			// Hidden until setWipe2 shows it for a fade or mask wipe.
			setVisibility(View.INVISIBLE);
		}
		private void setAlpha(int alpha){
			this.alpha=alpha;
		}
		/**
		 * Draws the given bitmap over the overlay's bitmap at the origin; setWipe2 passes the
		 * front buffer so the overlay shows the outgoing picture.
		 */
		private void setImage(Bitmap image){
			canvas.drawBitmap(image, 0, 0, null);
		}
		/**
		 * Copies the overlay bitmap into an ARGB int array that renderMask edits in place, so it
		 * must run before renderMask.
		 */
		private void makePixels(){
			pixelsImage=new int[tss.canvasWidth*tss.canvasHeight];
			image.getPixels(pixelsImage, 0, tss.canvasWidth, 0, 0, tss.canvasWidth, tss.canvasHeight);
		}
		private void clearPixels(){
			pixelsImage=null;
		}
		private void setMask(String mask){
			// Loads the named drawable as a mask sampled at half the canvas size, one cell per 2x2
			// block of screen pixels. Only the low byte is kept and halved, giving values 0 to
			// 127, the order in which cells disappear. The row stride is canvasWidth/2, so the
			// drawable is expected to fit that grid.
			Bitmap image=BitmapFactory.decodeResource(avg.getResources(),avg.getResources().getIdentifier(mask,"drawable",avg.getPackageName()),bitmapoptions);
			int width=tss.canvasWidth/2;
			int height=tss.canvasHeight/2;
			int[] pixel=new int[width*height];
			image.getPixels(pixel, 0, width, 0, 0, image.getWidth(), image.getHeight());
			// The array is reused across wipes until clearMask drops it.
			if(pixelsMask==null){
				pixelsMask=new byte[width*height];
			}
			for(int y=0;y<height;y++){
				int y0=y*width;
				for(int x=0;x<width;x++){
					pixelsMask[y0+x]=(byte)((pixel[y0+x]&0x000000ff)>>>1);
				}
			}
		}
		private void clearMask(){
			pixelsMask=null;
		}
		/**
		 * マスク値がcount以下の画素を2x2単位で透過させる
		 */
		private void renderMask(int count){
			// Each mask cell with value v from 0 to count gets alpha 255-(count-v)*16 on its four
			// pixels, so it fades over 16 count units once count passes v. Example: v=40, count=48
			// gives alpha 127; at count 56 the result is -1, so the pixels are cleared and the
			// cell is set to -1, which the >=0 test skips on later calls.
			int n0=0;
			int width=tss.canvasWidth;
			int width2 =tss.canvasWidth/2;
			int height2=tss.canvasHeight/2;
			// n walks the full-size pixel array at the top-left of each 2x2 block, while n0+x
			// indexes the half-size mask.
			int n=0;
			for(int y=0;y<height2;y++){
				for(int x=0;x<width2;x++){
					if(pixelsMask[n0+x]>=0 && pixelsMask[n0+x]<=count){
						int a=255-(count-pixelsMask[n0+x])*16;
						if (a <= 0){
							pixelsMask[n0+x]=-1;
							pixelsImage[n]=0;
							pixelsImage[n+1]=0;
							pixelsImage[n+width]=0;
							pixelsImage[n+width+1]=0;
						}else{
							pixelsImage[n]=(pixelsImage[n]&0x00ffffff)|(a<<24);
							pixelsImage[n+1]=(pixelsImage[n+1]&0x00ffffff)|(a<<24);
							pixelsImage[n+width]=(pixelsImage[n+width]&0x00ffffff)|(a<<24);
							pixelsImage[n+width+1]=(pixelsImage[n+width+1]&0x00ffffff)|(a<<24);
						}
					}
					n=n+2;
				}
				n0=n0+width2;
				// Each cell spans two pixels across and two rows down, so after a row of cells n
				// also skips the second pixel row.
				n=n+width;
			}
			image.setPixels(pixelsImage, 0, tss.canvasWidth, 0, 0, tss.canvasWidth, tss.canvasHeight);
			canvas.drawPoint(0, 0, paint);
		}

		@Override
		protected void onDraw(Canvas canvas) {
		    super.onDraw(canvas);
		    BitmapDrawable drawable=new BitmapDrawable(image);
		    drawable.setAntiAlias(true);
		    drawable.setAlpha(alpha);
		    // Stretches the canvas-sized bitmap onto the same surface rectangle as the main view,
		    // so the overlay lines up with the picture beneath.
		    drawable.setBounds(tss.left, tss.top, tss.left+tss.surfaceWidth, tss.top+tss.surfaceHeight);
		    drawable.draw(canvas);
		}
		
	}
	private WipeView wipeView;
	
	/**
	 * Strip and shutter widths in canvas pixels; each matching CountMax is the canvas size divided
	 * by the pitch, so one strip is revealed per frame.
	 */
	private static final int WipeTBPitch=8;
	private static final int WipeLRPitch=8;
	private static final int WipeHinoutPitch=8;
	private static final int WipeVinoutPitch=8;
	private static final int WipeHShutterPitch=32;
	private static final int WipeVShutterPitch=32;
	
	/**
	 * Step count a fade uses when given no time (wipe.time becomes 800), and also the count
	 * increase per frame in mask wipe 27.
	 */
	private static final int WipeFadeCountMax=8;
	private static final int WipeFlashCountMax=1;
	
	private int WipeTBCountMax;
	private int WipeLRCountMax;
	private int WipeHinoutCountMax;
	private int WipeVinoutCountMax;	
	private int WipeHShutterCountMax;
	private int WipeVShutterCountMax;
	
	private static final int WipeHBlindPitch=16;
	private static final int WipeVBlindPitch=16;
	
	private static final int WipeShake2CountMax=33;
	/**
	 * Shake length in frames; static and replaced by setWipeShake, so it is shared by every
	 * instance. The shake runs while counter < value-1, so the default 17 gives 16 offset frames.
	 */
	private static int WipeShakeCountMax=17;
	
	/**
	 * The background gets the largest priority, so drawBackBuffer sorts it last and draws it
	 * separately before everything else.
	 */
	private static final int BGPriority=Integer.MAX_VALUE;
	
	private IconView iconView;
	
	//-------------------- プライベート変数 ---------------------------------------
	private Bitmap imageFore;
	/**
	 * Rebuilt by drawBackBuffer; its content only reaches the screen when tick copies it, whole or
	 * in strips, into imageFore.
	 */
	Bitmap imageBack;
	Canvas canvasFore;
	Canvas canvasBack;
	private Avg avg;
	private TScreenStatus tss;
	/**
	 * Set when the back buffer must be rebuilt on the next tick; cleared after the rebuild.
	 */
	private boolean renewFlag;
	/**
	 * Pixels the background moves per frame in the scroll modes 23 to 26.
	 */
	private int scrollPitch;
	/**
	 * Text drawn over the background on each rebuild, each at its own size, position and color,
	 * until clearStringArray.
	 */
	private List<StringArray> stringarray;
	/**
	 * Up to six message lines drawn at a fixed spot; addStringArrayMes drops the oldest.
	 */
	private List<String> stringarraymes;
	/**
	 * While set, running animations do not force rebuilds or copies; animationstart clears it.
	 */
	private boolean animeWaitFlag;
	//-------------------- 定数 ---------------------------------------------------
	private static final int ExCGLevelCount			=8;
	/**
	 * Level in layerOrder reserved for the "ev" entry.
	 */
	private static final int ExCGLevelEV			=6;
	/**
	 * Unscaled thumbnail height used by makeThumbnail.
	 */
	private static final int ThumbnailHeight		=72;
	
	//-------------------- 内部クラス ---------------------------------------------
	private class StringArray{
		String string;
		int size;
		int x;
		int y;
		int c;
		StringArray(String string,int size, int x, int y,int c){
			this.string=string;
			this.size=size;
			this.x=x;
			this.y=y;
			this.c=c;
		}
	}
	//-------------------- コンストラクタ -----------------------------------------
	public TCanvasGamma(Context context) {
		super(context);
		this.avg=(Avg)context;
		// Makes this view the activity's content; the wipe and icon overlays are later added above
		// it with addContentView.
		avg.setContentView(this, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.FILL_PARENT));
		stringarray=new ArrayList<StringArray>();
		stringarraymes=new ArrayList<String>();
	}
	//-------------------- パブリックメソッド -------------------------------------
	
	/**
	 * surface設定
	 */
	public void initialize(TScreenStatus tss){
		this.tss=tss;
		imageFore=null;
		imageBack=null;
		
		bitmapoptions= new BitmapFactory.Options();
		// Keeps drawables at their stored pixel size instead of scaling them for screen density.
		bitmapoptions.inScaled=false;
		bitmapoptions.inPreferredConfig=Bitmap.Config.ARGB_8888;
		
		// Example: a 640x480 canvas gives 60 top-bottom steps, 80 left-right steps, 30 and 40 for
		// the in/out wipes (two strips per step), and 15 and 20 for the shutters.
		WipeTBCountMax=(tss.canvasHeight/WipeTBPitch);
		WipeLRCountMax=(tss.canvasWidth/WipeLRPitch);
		WipeHinoutCountMax=(tss.canvasHeight/WipeHinoutPitch)/2;
		WipeVinoutCountMax=(tss.canvasWidth/WipeVinoutPitch)/2;
		WipeHShutterCountMax=(tss.canvasHeight/WipeHShutterPitch);
		WipeVShutterCountMax=(tss.canvasWidth/WipeVShutterPitch);
		
		scrollPitch=1;
		// Each layer's priority starts at its index; the background is then raised to the largest
		// int.
		layer=new TImage[7];
		for(int i=0;i<7;i++){
			layer[i]=new TImage(avg,i);
			layer[i].setPriority(i);
		}
		layer[0].setPriority(BGPriority);
		
		layerEx=new HashMap<String,TImageEx>();
		// A generic array cannot be created directly, so a raw List array is allocated; every slot
		// is filled before clearExCGAll, which needs the lists.
		layerOrder=new List[ExCGLevelCount];
		for(int i=0;i<layerOrder.length;i++){
			layerOrder[i]=new ArrayList<String>();
		}
		clearExCGAll();
		
		imageFore=Bitmap.createBitmap(tss.canvasWidth,tss.canvasHeight, Bitmap.Config.ARGB_8888);
		imageBack=Bitmap.createBitmap(tss.canvasWidth,tss.canvasHeight, Bitmap.Config.ARGB_8888);

		canvasFore=new Canvas(imageFore);
		canvasBack=new Canvas(imageBack);
		// Both buffers start opaque black, so an empty scene shows black.
		imageFore.eraseColor(0xff000000);
		imageBack.eraseColor(0xff000000);
		// Created last because its constructor reads tss and stacks the overlay above this view.
		wipeView=new WipeView(avg);
		renewFlag=true;
		wipe.mode=0;
	}
	
	public void initializeIconView(){
		// setIconMode depends on this having run, since iconView is only created here.
		iconView=new IconView(avg);
	}
	
	/**
	 * レンダリング設定
	 */
	public void restart(){
		// Forces a full rebuild next tick and cancels any running transition without finishing it.
		renewFlag=true;
		wipe.mode=0;
	}
	/**
	 * サーフェース描画
	 */
	@Override
	protected void onDraw(Canvas canvas){
		super.onDraw(canvas);
		
		// Draws nothing until initialize has supplied the screen status.
		if(tss==null){
			return;
		}
		BitmapDrawable drawable=new BitmapDrawable(imageFore);
		drawable.setAntiAlias(true);
		// The buffer has canvas resolution and is stretched to the surface rectangle, so canvas
		// and screen sizes may differ.
		drawable.setBounds(tss.left, tss.top, tss.left+tss.surfaceWidth, tss.top+tss.surfaceHeight);
		drawable.draw(canvas);
	}
	/**
	 * 1フレーム分の更新と描画
	 */
	public void tick(){
		// transflag asks for the whole back buffer to be copied to the front this frame; animeflag
		// means something animates and the scene must be rebuilt.
		boolean transflag=false;
		boolean animeflag=false;
		
		//wait wipe cut
		if(wipe.mode!=0){
			// Counts frames for every mode; the scrolls below run before the rebuild so the new
			// background position is drawn this same frame.
			wipe.counter++ ;
			if(wipe.mode==23){
				//背景を上へスクロール
				int limit=getBGScrollHeight();
				if( layer[0].getY() <= limit ){
					wipe.mode =0 ;
				}else{
					transflag=true;
					layer[0].addY(-scrollPitch);
					if( layer[0].getY() < limit ){
						layer[0].setY(limit);
					}
					setRenewFlag();
				}
			}else if(wipe.mode==24){
				//背景を下へスクロール
				transflag=true;
				// Scrolls back toward y=0 and is clamped there; modes 25 and 26 do the same
				// horizontally against getBGScrollWidth and 0.
				if( layer[0].getY() < 0 ){
					layer[0].addY(scrollPitch);
					if( layer[0].getY() > 0 ){
						layer[0].setY(0);
					}
					setRenewFlag();
				}else{
					wipe.mode =0 ;
				}
			}else if(wipe.mode==25){
				//背景を左へスクロール
				int limit=getBGScrollWidth();
				if( layer[0].getX() <= limit ){
					wipe.mode =0 ;
				}else{
					transflag=true;
					layer[0].addX(-scrollPitch);
					if( layer[0].getX() < limit ){
						layer[0].setX(limit);
					}
					setRenewFlag();
				}
			}else if(wipe.mode == 26 ){
				//背景を右へスクロール
				if( layer[0].getX() >= 0 ){
					wipe.mode =0 ;
				}
				else{
					transflag=true;
					layer[0].addX(scrollPitch);
					if( layer[0].getX() > 0 ){
						layer[0].setX(0);
					}
					setRenewFlag();
				}
			}
		}
		// While skipping, every animating layer is stopped and one more rebuild is requested;
		// otherwise the first animating layer is enough, so the loop stops there.
		for(int i=0;i<7;i++){
			if(layer[i].isAnime()){
				if(avg.isSkip()){
					layer[i].stopAnime();
					animeflag=true;
				}else{
					animeflag=true;
					break;
				}
			}
		}
		if(!animeflag){
			// Extra layers are only checked when no fixed layer is animating.
			for(String key : layerEx.keySet()){
				TImageEx layerex=layerEx.get(key);
				if(layerex.isAnimation()){
					if(avg.isSkip()){
						layerex.stopAnimation();
						animeflag=true;
					}else{
						animeflag=true;
						break;
					}
				}
			}
		}
		if(animeWaitFlag){
			animeflag=false;
		}
		
		// The back buffer is rebuilt, then the title menu, staff roll and maps draw over it; a
		// staff roll reporting true also forces the copy to the front.
		if( renewFlag || animeflag){
			drawBackBuffer();
			avg.ttitlemenu.render(canvasBack);
			if(avg.tStaffRoll.render(canvasBack)){
				transflag=true;
			}
			avg.tMap.render(canvasBack);
			avg.tGeneralMap.render(canvasBack);
			resetRenewFlag();
		}
		
		// Strip, shutter and blind wipes rely on this copy not happening, since it would show the
		// whole new picture at once; setWipe2 stops layer animations before they start.
		if(transflag || animeflag){
			canvasFore.drawBitmap(imageBack, 0, 0, null);
			invalidate();
		}
		
		int shakeX=0;
		int shakeY=0;
		if(wipe.mode!=0){
			if(wipe.mode==1){
				//カット
				canvasFore.drawBitmap(imageBack, 0, 0, null);
				invalidate();
				wipe.mode=0;
			}else if (wipe.mode==2){
				//フェード
				if(wipe.time==0){
					// Example: time 500 gives 5 steps, and the overlay alpha goes 255, 204, 153,
					// 102, 51 before the overlay is hidden.
					wipe.time = WipeFadeCountMax * 100;
				}
				int count=(int)(wipe.time/100);
				if(wipe.counter<count){
					if(wipe.counter==0){
						// The new picture goes under the overlay on the first frame; the overlay
						// then fades out to reveal it.
						canvasFore.drawBitmap(imageBack, 0, 0, null);
						invalidate();
					}
					int d=255;
					int n=wipe.counter*(d/count);
					wipeView.setAlpha(d-n);
					wipeView.invalidate();
				}else{
					wipeView.setVisibility(View.INVISIBLE);
					wipe.mode =0;
				}
			}else if (wipe.mode==3){
				//メッセージウィンドウ表示
				if( wipe.counter< 8 ){
					// Alpha climbs 31 to 248 over 8 frames; mode 4 runs the reverse, 224 down to
					// 7, then hides the window.
					avg.tMessage.meswin.setAlpha(31*(wipe.counter+1));
				}else{
					wipe.mode =0	;
				}
			}else if (wipe.mode==4){
				//メッセージウィンドウ消去
				if( wipe.counter< 8 ){
					avg.tMessage.meswin.setAlpha(255-(31*(wipe.counter+1)));
				}else{
					avg.tMessage.meswin.setVisible(false);
					wipe.mode =0;
				}
			}else if (wipe.mode==9 || wipe.mode==10){
				//上下ワイプ
				if( wipe.counter < WipeTBCountMax ){
					int n;
					// Mode 9 reveals strips from the top down and mode 10 from the bottom up, one
					// strip per frame; 11 and 12 do the same with columns.
					if(wipe.mode==9){
						n=wipe.counter;
					}else{
						n=WipeTBCountMax-wipe.counter-1;
					}
					Rect rect=new Rect( 0, n*WipeTBPitch, tss.canvasWidth , n*WipeTBPitch+WipeTBPitch );
					canvasFore.drawBitmap(imageBack, rect, rect, null);
					invalidate();
				}else{
					wipe.mode=0;
				}
			}else if (wipe.mode==11 || wipe.mode==12){
				//左右ワイプ
				if( wipe.counter < WipeLRCountMax ){
					int n;
					if(wipe.mode==11){
						n=wipe.counter;
					}else{
						n=WipeLRCountMax-wipe.counter-1;
					}
					Rect rect=new Rect( n*WipeLRPitch, 0,  n*WipeLRPitch+WipeLRPitch , tss.canvasHeight );
					canvasFore.drawBitmap(imageBack, rect, rect, null);
					invalidate();
				}else{
					wipe.mode=0;
				}
			}else if (wipe.mode==13 || wipe.mode==14){
				if(wipe.counter < WipeHinoutCountMax ){
					int n1;
					int n2;
					// Mode 13 reveals from both edges toward the middle, 14 from the middle
					// outward. Example with 30 steps: mode 13 starts with strips 0 and 59, mode 14
					// with strips 29 and 30.
					if(wipe.mode==13){
	 					n1=wipe.counter;
	 					n2=WipeHinoutCountMax*2-wipe.counter-1;
					}else{
						n1=WipeHinoutCountMax-wipe.counter-1;
						n2=WipeHinoutCountMax+wipe.counter;
					}
					Rect rect1=new Rect( 0, n1*WipeHinoutPitch, tss.canvasWidth , n1*WipeHinoutPitch+WipeHinoutPitch );
					Rect rect2=new Rect( 0, n2*WipeHinoutPitch, tss.canvasWidth , n2*WipeHinoutPitch+WipeHinoutPitch );
					canvasFore.drawBitmap(imageBack, rect1, rect1, null);
					canvasFore.drawBitmap(imageBack, rect2, rect2, null);
					invalidate();
				}else{
					wipe.mode=0;
				}
			}else if (wipe.mode==15 || wipe.mode==16){
				if(wipe.counter < WipeVinoutCountMax ){
					int n1;
					int n2;
					// Same as 13 and 14 with vertical strips.
					if(wipe.mode==15){
						n1=wipe.counter;
						n2=WipeVinoutCountMax*2-wipe.counter-1;
					}else{
						n1=WipeVinoutCountMax-wipe.counter-1;
						n2=WipeVinoutCountMax+wipe.counter;
					}
					Rect rect1=new Rect( n1*WipeVinoutPitch, 0, n1*WipeVinoutPitch+WipeVinoutPitch, tss.canvasHeight );
					Rect rect2=new Rect( n2*WipeVinoutPitch, 0, n2*WipeVinoutPitch+WipeVinoutPitch, tss.canvasHeight );
					canvasFore.drawBitmap(imageBack, rect1, rect1, null);
					canvasFore.drawBitmap(imageBack, rect2, rect2, null);
					invalidate();
				}else{
					wipe.mode=0;
				}
			}else if (wipe.mode==17){
				//横シャッター
				if(wipe.counter <= WipeHShutterCountMax/2){
					int n1=wipe.counter;
					int n2=WipeHShutterCountMax-wipe.counter-1;
					Paint p=new Paint();
					p.setColor(0xff000000);
					canvasFore.drawRect(0, n1*WipeHShutterPitch, tss.canvasWidth, n1*WipeHShutterPitch+WipeHShutterPitch, p);
					canvasFore.drawRect(0, n2*WipeHShutterPitch, tss.canvasWidth, n2*WipeHShutterPitch+WipeHShutterPitch, p);
					invalidate();
				}else if (wipe.counter<=WipeHShutterCountMax+1){
					if(wipe.counter>WipeHShutterCountMax/2+1){
						int n1=WipeHShutterCountMax-wipe.counter+1;
						int n2=wipe.counter-2;
						Rect rect1=new Rect( 0, n1*WipeHShutterPitch, tss.canvasWidth, n1*WipeHShutterPitch+WipeHShutterPitch );
						Rect rect2=new Rect( 0, n2*WipeHShutterPitch, tss.canvasWidth, n2*WipeHShutterPitch+WipeHShutterPitch );
						canvasFore.drawBitmap(imageBack, rect1, rect1, null);
						canvasFore.drawBitmap(imageBack, rect2, rect2, null);
						invalidate();
					}
				}else{
					wipe.mode=0;
				}
			}else if (wipe.mode==18){
				//縦シャッター
				if(wipe.counter <= WipeVShutterCountMax/2 ){
					int n1=wipe.counter;
					int n2=WipeVShutterCountMax-wipe.counter-1;
					Paint p=new Paint();
					p.setColor(0xff000000);
					canvasFore.drawRect(n1*WipeVShutterPitch, 0, n1*WipeVShutterPitch+WipeVShutterPitch, tss.canvasHeight, p);
					canvasFore.drawRect(n2*WipeVShutterPitch, 0, n2*WipeVShutterPitch+WipeVShutterPitch, tss.canvasHeight, p);
					invalidate();
				}else if (wipe.counter<=WipeVShutterCountMax+1){
					if(wipe.counter > WipeVShutterCountMax/2+1){
						int n1=WipeVShutterCountMax-wipe.counter+1;
						int n2=wipe.counter-2;
						Rect rect1=new Rect( n1*WipeVShutterPitch, 0, n1*WipeVShutterPitch+WipeVShutterPitch, tss.canvasHeight );
						Rect rect2=new Rect( n2*WipeVShutterPitch, 0, n2*WipeVShutterPitch+WipeVShutterPitch, tss.canvasHeight );
						canvasFore.drawBitmap(imageBack, rect1, rect1, null);
						canvasFore.drawBitmap(imageBack, rect2, rect2, null);
						invalidate();
					}
				}else{
					wipe.mode=0;
				}
			}else if (wipe.mode==5 || wipe.mode==6){
				//横ブラインド
				if(wipe.counter < 16 ){
					int n0;
					if(wipe.mode==5){
						n0=wipe.counter;
					}else{
						n0=16-wipe.counter-1;
					}
					for(int y=0;y<tss.canvasHeight;y+=WipeHBlindPitch){
						Rect rect1=new Rect( 0, y+n0, tss.canvasWidth, y+n0+1 );
						canvasFore.drawBitmap(imageBack, rect1, rect1, null);
					}
					invalidate();
				}else{
					wipe.mode=0;
				}
			}else if (wipe.mode==7 || wipe.mode==8){
				//縦ブラインド
				if(wipe.counter < 16 ){
					int n0;
					if (wipe.mode==7){
						n0=wipe.counter;
					}else{
						n0=16-wipe.counter-1;
					}
					for(int x=0;x<tss.canvasWidth;x+=WipeVBlindPitch){
						Rect rect1=new Rect( x+n0, 0, x+n0+1, tss.canvasHeight );
						canvasFore.drawBitmap(imageBack, rect1, rect1, null);
					}
					invalidate();
				}else{
					wipe.mode=0;
				}
			}else if (wipe.mode==27){
				//マスクワイプ
				if( wipe.counter==0 ){
					canvasFore.drawBitmap(imageBack, 0, 0, null);
					invalidate();
				}
				// count rises by 8 per frame and the wipe ends at 160, on counter 19; mask values
				// stop at 127, so every cell is already fully clear (count 143) before the overlay
				// is hidden.
				int count=(wipe.counter+1)*WipeFadeCountMax;
				wipeView.renderMask(count);
				wipeView.invalidate();
				if(count>=160){
					wipe.mode=0;
					wipeView.setVisibility(View.INVISIBLE);
					wipeView.clearPixels();
					wipeView.clearMask();
				}
			}else if (wipe.mode==28){
				//マスクワイプ(経過時間で進行)
				if( wipe.counter==0 ){
					wipe.timerStart=SystemClock.uptimeMillis();
					canvasFore.drawBitmap(imageBack, 0, 0, null);
					invalidate();
					// counter moves off 0 so the start time and first copy happen only once.
					wipe.counter=1;
				}
				// Progress comes from uptime rather than frames, so the wipe lasts wipe.time
				// milliseconds whatever the frame rate; elapsed is clamped so count never exceeds
				// 160.
				long elapsed=SystemClock.uptimeMillis()-wipe.timerStart;
				if(elapsed>wipe.time){
					elapsed=wipe.time;
				}
				int count=(int)(elapsed/(float)wipe.time*160.0f);
				wipeView.renderMask(count);
				wipeView.invalidate();
				if(elapsed>=wipe.time){
					wipe.mode=0;
					wipeView.setVisibility(View.INVISIBLE);
					wipeView.clearPixels();
					wipeView.clearMask();
				}
			}else if (wipe.mode==29 || wipe.mode==30 || wipe.mode==31){
				//振動
				if( wipe.counter < WipeShakeCountMax-1){
					// Offsets cycle every 4 frames: mode 29 moves diagonally, 30 only vertically,
					// 31 only horizontally. The front buffer is cleared to black first, so edges
					// exposed by the offset show black.
					int[]qx={-shakeAmount,shakeAmount,shakeAmount,-shakeAmount};
					int[]qy={-shakeAmount,shakeAmount,-shakeAmount,shakeAmount};
					int[]qx2={0,0,0,0};
					int[]qy2={-shakeAmount,shakeAmount,-shakeAmount,shakeAmount};
					int[]qx3={-shakeAmount,shakeAmount,-shakeAmount,shakeAmount};
					int[]qy3={0,0,0,0};
					int m = wipe.mode<=31 ? wipe.counter	: wipe.counter>>1;
					int quakeType=(wipe.mode-29)%3;
					int shakeCount=m&0x03;
					shakeX = (quakeType==1?qx2:(quakeType==0?qx:qx3))[shakeCount];
					shakeY = (quakeType==1?qy2:(quakeType==0?qy:qy3))[shakeCount];
					imageFore.eraseColor(0xff000000);
				}else{
					wipe.mode=0;
				}
				// shakeMode 0 shakes both picture and message window, 1 only the picture, 2 only
				// the window; on the last frame the offsets are 0, which puts the picture back in
				// place.
				if(shakeMode==0 || shakeMode==1){
					canvasFore.drawBitmap(imageBack, shakeX, shakeY, null);
				}else{
					canvasFore.drawBitmap(imageBack, 0, 0, null);
				}
				invalidate();
			}
		}
		// The message window is rendered every tick, with this frame's shake offset when it
		// applies.
		if(!avg.isMesOffFlag()){
			if(shakeMode==0 || shakeMode==2){
				avg.tMessage.meswin.render(shakeX, shakeY);
			}else{
				avg.tMessage.meswin.render(0, 0);
			}
			if(avg.tSelect.getVisible()){
				avg.tSelect.invalidate();
			}
		}
	}
	public void drawBackBuffer(){
		// The buffer is cleared to black each time, so anything not redrawn disappears.
		imageBack.eraseColor(0xff000000);
		int[]layerdraw=new int[7];
		for(int i=0;i<layerdraw.length;i++){
			layerdraw[i]=i;
		}
		//優先度の昇順に並べ替え
		for(int i=0;i<6;i++){
			for(int j=i+1;j<layerdraw.length;j++){
				if(layer[layerdraw[i]].getPriority()>layer[layerdraw[j]].getPriority()){
					int t=layerdraw[i];
					layerdraw[i]=layerdraw[j];
					layerdraw[j]=t;
				}
			}
		}
		long time=SystemClock.uptimeMillis();
		// The background is drawn first whatever its place in the order, and the text right after
		// it, so CG layers cover the text.
		layer[0].render(canvasBack,time);
		//drawmode
		{
			if(stringarray.size()>0){
				for(int i=0;i<stringarray.size();i++){
					StringArray sa=stringarray.get(i);
					if(sa!=null){
						Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG);
						paint.setTextSize(sa.size);
						paint.setColor(sa.c);
						paint.setTypeface(Typeface.create(TCanvas.getFontFamily(), TCanvas.getFontStyle()));
						canvasBack.drawText(sa.string, sa.x, sa.y, paint);
					}
				}
			}
			if(stringarraymes.size()>0){
				// Message lines start at (410, 349) with a 20-pixel step; a null entry still takes
				// its line.
				int y=349;
				for(int i=0;i<stringarraymes.size();i++){
					String sa=stringarraymes.get(i);
					if(sa!=null){
						Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG);
						paint.setTextSize(16);
						paint.setColor(0xffffffff);
						paint.setTypeface(Typeface.create(TCanvas.getFontFamily(), TCanvas.getFontStyle()));
						canvasBack.drawText(sa, 410, y, paint);
					}
					y=y+20;
				}
			}
		}
		// Drawn from the end of the sorted order, so the highest priority is drawn first and the
		// lowest ends on top; layer 0 is skipped as it was drawn above.
		for(int i=7-1;i>=0;i--){
			if(layerdraw[i]!=0){
				layer[layerdraw[i]].render(canvasBack,time);
			}
		}
		
		// Extra layers go over all fixed layers, level 0 first and in list order within a level.
		for(int i=0;i<layerOrder.length;i++){
			Iterator<String> it=layerOrder[i].iterator();
			while(it.hasNext()){
				String name=it.next();
				if(layerEx.containsKey(name)){
					TImageEx layerex=layerEx.get(name);
					layerex.render(canvasBack,time);
				}
			}
		}
	}
	public void setRenewFlag(){
		renewFlag=true;
	}
	public void resetRenewFlag(){
		renewFlag=false;
	}
	public boolean loadBGImage(String filename){
		// The background methods from here on all act on layer 0.
		return layer[0].loadImage(filename);
	}
	public boolean loadBGImageEx(String filename,int x,int y,int alpha,int zoom){
		return layer[0].loadImageEx(filename,x,y,alpha,zoom);
	}
	public boolean loadBGColor(int color){
		return layer[0].loadImageColor(color);
	}
	public void reloadBGImage(){
		layer[0].reloadImage();
	}
	public void destroyBGImage(){
		layer[0].stopMove();
		layer[0].destroyImage();
	}
	public void setBGPos(int x,int y){
		layer[0].setXY(x,y);
	}
	public void addBGPos(int x,int y){
		layer[0].addXY(x,y);
	}
	public void setScrollPitch(int scrollPitch) {
		this.scrollPitch=scrollPitch;
	}
	public int getBGScrollWidth(){
		// Negative when the background is wider than the canvas; it is the lowest x that scroll
		// mode 25 allows.
		return tss.canvasWidth-layer[0].getWidth();
	}
	public int getBGScrollHeight(){
		return tss.canvasHeight-layer[0].getHeight();
	}
	public void setBGScale(int per){
		layer[0].setScale(per);
	}
	public void setBGOpacity(int alpha){
		layer[0].setAlpha(alpha);
	}
	public void setBGCenter(int x,int y){
		layer[0].setXcenter(x);
		layer[0].setYcenter(y);
	}
	public void setBGMove(int x,int y,int time,boolean wait){
		layer[0].setMove(x,y,time,wait);
	}
	public void setBGMove(int x,int y,int time,int alpha,boolean wait){
		layer[0].setMove(x,y,time,alpha,wait);
	}
	public void setBGMoveEx(int sx,int sy,int tx,int ty,int time,boolean wait){
		layer[0].setMoveEx(sx,sy,tx,ty,time,wait);
	}
	public boolean isBGMove(){
		return layer[0].isMove();
	}
	public boolean isMove(int id){
		// Indexes the layer array directly, unlike the CG methods, so id 0 is the background;
		// isZoom and isAlpha do the same.
		return layer[id].isMove();
	}
	public void reserveBGMove(){
		layer[0].reserveMove();
	}
	public void reserveMove(int id){
		// Here id is a CG id and maps to layer id+1.
		layer[id+1].reserveMove();
	}
	public void setBGZoom(float scale,int time,boolean wait){
		layer[0].setZoom(scale,time,wait);
	}
	public void setBGZoom(float scale,int time,int cx,int cy,boolean wait){
		layer[0].setZoom(scale,time,cx,cy,wait);
	}
	public void setBGZoomEx(float szoom,float tzoom,int time,boolean wait){
		layer[0].setZoomEx(szoom, tzoom, time, wait);
	}
	public boolean isBGZoom(){
		return layer[0].isZoom();
	}
	public boolean isZoom(int id){
		return layer[id].isZoom();
	}
	public void reserveBGZoom(){
		layer[0].reserveZoom();
	}
	public void reserveZoom(int id){
		layer[id+1].reserveZoom();
	}
	public void setBGAlpha(int alpha,int time,boolean wait){
		layer[0].setAlpha(alpha,time,wait);
	}
	public void setBGAlphaEx(int salpha,int talpha,int time,boolean wait){
		layer[0].setAlphaEx(salpha,talpha,time,wait);
	}
	public boolean isBGAlpha(){
		return layer[0].isAlpha();
	}
	public boolean isAlpha(int id){
		return layer[id].isAlpha();
	}
	public void reserveBGAlpha(){
		layer[0].reserveAlpha();
	}
	public void reserveAlpha(int id){
		layer[id+1].reserveAlpha();
	}
	public boolean loadCGImage(int id,String filename){
		// CG ids 0 to 5 map to layers 1 to 6.
		return layer[id+1].loadImage(filename);
	}
	public boolean loadCGImageEx(int id,String filename,int x,int y,int alpha,int zoom){
		return layer[id+1].loadImageEx(filename,x,y,alpha,zoom);
	}
	public void reloadCGImage(){
		for (int i=0;i<6;i++){
			reloadCGImage(i);
		}
	}
	public void reloadCGImage(int id){
		layer[id+1].reloadImage();
	}
	public void clearCGImage(){
		for (int i=0;i<6;i++){
			clearCGImage(i);
		}
	}
	public void clearCGImage(int id){
		layer[id+1].clearImage();
	}
	public void destroyCGImage(){
		for(int i=0;i<6;i++){
			destroyCGImage(i);
		}
	}
	public void destroyCGImage(int id){
		layer[id+1].stopMove();
		layer[id+1].destroyImage();
	}
	public void setCGPos(int id,int x,int y){
		layer[id+1].setXY(x, y);
		layer[id+1].setCenter(true);
	}
	public void addCGPos(int id,int x,int y){
		layer[id+1].addXY(x, y);
		layer[id+1].setCenter(true);
	}
	public void setCGPriority(int id, int priority) {
		// A lower priority is drawn later in drawBackBuffer, so the layer appears above those with
		// higher values.
		layer[id+1].setPriority(priority);
	}

	public void setCGScale(int id,int per){
		layer[id+1].setScale(per);
	}
	public void setCGOpacity(int id,int alpha){
		layer[id+1].setAlpha(alpha);
	}
	public void setCGCenter(int id,int x,int y){
		layer[id+1].setXcenter(x);
		layer[id+1].setYcenter(y);
	}
	public void setCGMove(int id,int x,int y,int time,boolean wait){
		layer[id+1].setMove(x, y, time, wait);
	}
	public void setCGMove(int id,int x,int y,int time,int alpha,boolean wait){
		layer[id+1].setMove(x, y, time, alpha, wait);
	}
	public void setCGMoveEx(int id,int sx,int sy,int tx,int ty,int time,boolean wait){
		layer[id+1].setMoveEx(sx,sy,tx,ty,time,wait);
	}
	public boolean isCGMove(int id){
		return layer[id+1].isMove();
	}
	public void setCGZoom(int id,float scale,int time,boolean wait){
		layer[id+1].setZoom(scale,time,wait);
	}
	public void setCGZoom(int id,float scale,int time,int cx,int cy,boolean wait){
		layer[id+1].setZoom(scale,time,cx,cy,wait);
	}
	public void setCGZoomEx(int id,float szoom,float tzoom,int time,boolean wait){
		layer[id+1].setZoomEx(szoom,tzoom,time,wait);
	}
	public boolean isCGZoom(int id){
		return layer[id+1].isZoom();
	}
	public void setCGAlpha(int id,int alpha,int time,boolean wait){
		layer[id+1].setAlpha(alpha,time,wait);
	}
	public void setCGAlphaEx(int id,int salpha,int talpha,int time,boolean wait){
		layer[id+1].setAlphaEx(salpha,talpha,time,wait);
	}
	public boolean isCGAlpha(int id){
		return layer[id+1].isAlpha();
	}
	
	/**
	 * Static, so shared by every instance; tick reads it to choose whether the picture, the
	 * message window or both are offset.
	 */
	private static int shakeMode;
	private static int shakeAmount;
	/**
	 * amount is the offset in canvas pixels; count replaces the frame count used by later shakes.
	 */
	public void setWipeShake(int mode,int amount,int count){
		shakeMode=mode;
		shakeAmount=amount;
		WipeShakeCountMax=count;
	}
	public void clearExCGAll(){
		// Each extra layer's image is recycled before the entries are dropped; afterwards "ev" is
		// put back at its reserved level, so it stays in the order lists even without an entry.
		for(String key : layerEx.keySet()){
			TImageEx layerex=layerEx.get(key);
			layerex.imageRecycle();
		}
		layerEx.clear();
		for(int i=0;i<layerOrder.length;i++){
			layerOrder[i].clear();
		}
		layerOrder[ExCGLevelEV].add("ev");
	}
	public void setExCGOrder(String name, int level){
		// "ev" keeps its reserved level and is never moved.
		if("ev".equals(name)){
			return;
		}
		// Every copy of the name is removed from all levels before it is appended, so it is listed
		// once and lands on top of the chosen level; level must lie within the layerOrder array.
		for(int i=0;i<layerOrder.length;i++){
			while(layerOrder[i].remove(name)){;}
		}
		layerOrder[level].add(name);
	}
	public void syncExCG(){
		// One shared uptime restarts every extra layer's animation, so they advance in step.
		long time=SystemClock.uptimeMillis();
		for(String key : layerEx.keySet()){
			TImageEx layerex=layerEx.get(key);
			layerex.startAnimation(time);
		}
	}
	public void setExCG(String name, String filename,int x,int y,float scale,int alpha,int level,boolean syncFlag){
		setExCGOrder(name, level);
		TImageEx layerex=null;
		// An existing entry with the same name is reused, otherwise one is created and registered;
		// either way it is made visible. With syncFlag the scene is rebuilt next tick and all
		// animations restart together.
		if(layerEx.containsKey(name)){
			layerex=layerEx.get(name);
		}else{
			layerex=new TImageEx(avg,name);
			layerEx.put(name, layerex);
		}
		layerex.setFilename(filename);
		layerex.setXY(x,y);
		layerex.setScale(scale);
		layerex.setOpacity(alpha);
		layerex.setLevel(level);
		layerex.setVisible(true);
		if(syncFlag){
			setRenewFlag();
			syncExCG();
		}
	}
	public void setExCGMove(String name,int tox,int toy,int time,boolean syncFlag){
		// Unknown names are ignored, as in the setters that follow.
		if(layerEx.containsKey(name)){
			TImageEx layerex=layerEx.get(name);
			layerex.setMove(tox,toy,time,syncFlag);
			if(syncFlag){
				setRenewFlag();
				syncExCG();
			}
		}
	}
	public void setExCGMoveAdd(String name,int addx,int addy,int time,boolean syncFlag){
		if(layerEx.containsKey(name)){
			TImageEx layerex=layerEx.get(name);
			layerex.setMoveAdd(addx,addy,time,syncFlag);
			if(syncFlag){
				setRenewFlag();
				syncExCG();
			}
		}
	}
	public void setExCGScale(String name,float scale,int time,boolean syncFlag){
		if(layerEx.containsKey(name)){
			TImageEx layerex=layerEx.get(name);
			layerex.setScale(scale,time,syncFlag);
			if(syncFlag){
				setRenewFlag();
				syncExCG();
			}
		}
	}
	public void setExCGOpacity(String name,int to,int time,boolean syncFlag){
		if(layerEx.containsKey(name)){
			TImageEx layerex=layerEx.get(name);
			layerex.setOpacity(to,time,syncFlag);
			if(syncFlag){
				setRenewFlag();
				syncExCG();
			}
		}
	}
	public void setExCGVisible(String name,boolean visible){
		if(layerEx.containsKey(name)){
			TImageEx layerex=layerEx.get(name);
			layerex.setVisible(visible);
		}
	}
	public void setExCGHide(String name){
		if(layerEx.containsKey(name)){
			TImageEx layerex=layerEx.get(name);
			layerex.setHide();
		}
	}
	public void setExCGHideAll(int time){
		for(String key : layerEx.keySet()){
			TImageEx layerex=layerEx.get(key);
			// A nonzero time fades each layer to opacity 0 and then calls setHide; zero hides it
			// at once.
			if (time!=0){
				layerex.setOpacity(0, time, false);
				layerex.setHide();
			}else{
				layerex.setVisible(false);
			}
		}
	}
	public void setExCGHideAllChar(int time){
		for(String key : layerEx.keySet()){
			TImageEx layerex=layerEx.get(key);
			// Only entries that report isCharacter are affected.
			if(layerex.isCharacter()){
				if (time!=0){
					layerex.setOpacity(0, time, false);
					layerex.setHide();
				}else{
					layerex.setVisible(false);
				}
			}
		}
	}
	public void setWipe(int wipetype,String wipefile,long time){
		// With effects turned off or while skipping, any transition becomes a cut (mode 1).
		int wipedraw=avg.globaldata.environment.getEffectMode() && (!avg.getSkipFlag()) ? wipetype : 1;
		setWipe2(wipedraw,wipefile,time);
	}
	public void setWipe2(int wipetype,String wipefile,long time){
		// Layers store their image data and animations stop before the transition starts.
		for(int i=0;i<7;i++){
			layer[i].setImageData();
		}
		animationstop();
		wipe.mode=wipetype;
		wipe.counter=-1;
		wipe.time=time;
		wipeView.setVisibility(View.INVISIBLE);
		// Shake modes leave renewFlag alone, so the current back buffer is what gets shaken.
		if(wipe.mode<29){
			setRenewFlag();
		}
		// A cut needs no overlay; tick copies the rebuilt buffer on the next frame.
		if(wipe.mode==1){
			return;
		}
		//定型マスクはマスクワイプとして処理する
		if (wipe.mode==19){
			wipe.mode=27;
			wipefile= "maskcirclein";
		}
		if (wipe.mode==20){
			wipe.mode=27;
			wipefile= "maskcircleout";
		}
		if (wipe.mode==21){
			wipe.mode=27;
			wipefile= "maskrrotate";
		}
		if (wipe.mode==22){
			wipe.mode=27;
			wipefile= "masklrotate";
		}
		// Fades and any transition given a mask file snapshot the current front buffer into the
		// overlay before tick replaces it.
		if(wipe.mode==2 || wipefile!=null){
			wipeView.setImage(imageFore);
			wipeView.setVisibility(View.VISIBLE);
			wipeView.setAlpha(255);
			if( wipefile!=null ){
				wipeView.makePixels();
				wipeView.setMask(wipefile);
				wipe.time=time;
				// A zero time becomes 1, so mode 28 divides by a nonzero duration and finishes on
				// its first frame.
				if( time==0 ){
					wipe.time = 1;
				}
			}
		}
	}
	public boolean isWipe(){
		return wipe.mode!=0;
	}
	/**
	 * Overlay showing the skip icon in mode 1 or the auto icon in mode 2; mode 0 hides it.
	 */
	private class IconView extends View{
		private Avg avg;
		private int mode;
		private Bitmap imageAuto;
		private Bitmap imageSkip;
		
		public IconView(Context context) {
			super(context);
			avg=(Avg)context;
			avg.addContentView(this, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,LinearLayout.LayoutParams.FILL_PARENT));
			imageAuto=avg.tstorage.loadImage("icon_auto");
			imageSkip=avg.tstorage.loadImage("icon_skip");
			mode=0;
			setVisibility(View.INVISIBLE);
		}
		private void setMode(int mode){
			this.mode=mode;
			if(mode==0){
				setVisibility(View.INVISIBLE);
			}else{
				setVisibility(View.VISIBLE);
			}
			invalidate();
		}
		/**
		 * サーフェース描画
		 */
		@Override
		protected void onDraw(Canvas canvas){
			super.onDraw(canvas);
			
			BitmapDrawable drawable=null;
			Bitmap image=null;
			if(mode==1){
				image=imageSkip;
				drawable=new BitmapDrawable(image);
			}else if(mode==2){
				image=imageAuto;
				drawable=new BitmapDrawable(image);
			}
			if(drawable!=null){
				drawable.setAntiAlias(true);
				// The icon is scaled by the magnification and anchored to the bottom-right corner
				// of the surface rectangle.
				int w=(int)(image.getWidth()*avg.tScreenStatus.magnification);
				int h=(int)(image.getHeight()*avg.tScreenStatus.magnification);
				int dx=avg.tScreenStatus.left+avg.tScreenStatus.surfaceWidth-w;
				int dy=avg.tScreenStatus.top+avg.tScreenStatus.surfaceHeight-h;
				drawable.setBounds(dx, dy, dx+w, dy+h);
				drawable.draw(canvas);
			}
		}
	}
	public void setIconMode(int mode) {
		iconView.setMode(mode);
	}
	/**
	 * スクリーンショットを取る
	 * @param filename
	 */
	public void makeScreenShot(String filename) {
		// Captures at canvas size: the front buffer, then the message view, then the selection
		// view's cache cut from the surface rectangle and scaled to the canvas, saved as JPEG.
		int w=tss.canvasWidth;
		int h=tss.canvasHeight;
		Bitmap thumbnail=Bitmap.createBitmap(w,h, Bitmap.Config.ARGB_8888);
		Canvas canvasThumbnail=new Canvas(thumbnail);
		canvasThumbnail.drawBitmap(imageFore,  new Rect(0,0,w,h),new Rect(0,0,w,h),null);
		avg.tMessage.renderMessageView(canvasThumbnail);
		// Disabling the cache discards it, so re-enabling lets getDrawingCache build one from the
		// selection view's current state.
		avg.tSelect.setDrawingCacheEnabled(false);
		avg.tSelect.setDrawingCacheEnabled(true);
		canvasThumbnail.drawBitmap(avg.tSelect.getDrawingCache(), new Rect(avg.tScreenStatus.left,avg.tScreenStatus.top,avg.tScreenStatus.left+avg.tScreenStatus.surfaceWidth,avg.tScreenStatus.top+avg.tScreenStatus.surfaceHeight), new Rect(0,0,w,h), null);
		avg.tstorage.putStorageJpeg(filename, thumbnail);
	}
	
	/**
	 * サムネイル画像を取る
	 * @param filename
	 */
	public void makeThumbnail(String filename) {
		// Example: an 800x480 surface gives width 800*72/480 = 120, and magnification 1.5 makes
		// the thumbnail 180x108; the whole front buffer is scaled into it.
		int h=ThumbnailHeight;
		int w=tss.surfaceWidth*h/tss.surfaceHeight;
		w=(int)(w*tss.magnification);
		h=(int)(h*tss.magnification);
		Bitmap thumbnail=Bitmap.createBitmap(w,h, Bitmap.Config.ARGB_8888);
		Canvas canvasThumbnail=new Canvas(thumbnail);
		canvasThumbnail.drawBitmap(imageFore,  null,new Rect(0,0,w,h),null);
		avg.tMessage.renderMessageView(canvasThumbnail);
		avg.tSelect.setDrawingCacheEnabled(false);
		avg.tSelect.setDrawingCacheEnabled(true);
		canvasThumbnail.drawBitmap(avg.tSelect.getDrawingCache(), new Rect(avg.tScreenStatus.left,avg.tScreenStatus.top,avg.tScreenStatus.left+avg.tScreenStatus.surfaceWidth,avg.tScreenStatus.top+avg.tScreenStatus.surfaceHeight), new Rect(0,0,w,h), null);
		avg.tstorage.putStorageJpeg(filename, thumbnail);
	}
	
	public void clearStringArray(){
		stringarray.clear();
	}
	public void addStringArray(String string,int size,int x,int y,int c){
		stringarray.add(new StringArray(string, size, x, y,c));
	}
	public void clearStringArrayMes(){
		stringarraymes.clear();
	}
	public void addStringArrayMes(String string){
		stringarraymes.add(string);
		// Only the newest six lines are kept.
		if(stringarraymes.size()>6){
			stringarraymes.remove(0);
		}
	}
	
	public void animationstart(long time){
		// Starts every fixed layer's animation at the given time and lets animation force redraws
		// again.
		for (int i=0;i<7;i++){
			layer[i].animeStart(time);
		}
		animeWaitFlag=false;
	}
	public void animationstop(){
		// Only fixed layers are stopped; extra layers are stopped in tick while skipping.
		for (int i=0;i<7;i++){
			layer[i].stopAnime();
		}
	}
	public void animationWait(){
		animeWaitFlag=true;
	}
}
