package com.melvarex.mozzo.views;

import android.content.Context;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Matrix.ScaleToFit;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader.TileMode;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;

import com.melvarex.mozzo.IAC.MozzoIAC_Panorama;
import com.melvarex.mozzo.IAC.MozzoIAComponent;
import com.melvarex.mozzo.MozzoBitmap;
import com.melvarex.mozzo.MozzoBitmapManager;
import com.melvarex.mozzo.MozzoMagView;
import com.melvarex.mozzo.MozzoReaderController;
import com.melvarex.mozzo.animations.MozzoEffectAnimation;
import com.melvarex.mozzo.data.MozzoPage;

import java.io.IOException;

/**
 * Cette classe permet d'afficher les panoramique 360°
 *
 */
public class MozzoPanoramaView extends View implements MozzoIACView,AnimationListener{

	
	/*
	 * Référence vers la page courante	
	 */
	private MozzoPage page;
	
	/*
	 * Référence vers le composant lié
	 */
	private MozzoIAC_Panorama component;
	
	/*
	 * Référence directe vers le MagView parent
	 */
	private MozzoMagView magView;
	
	/*
	 * Du fait de la gestion des effets ce drapeau passe à true
	 * une fois que l'effet de transition paramétré est terminé.
	 * A ce moment, le composant affiche le panoramique.
	 */
	private volatile boolean ready=false;
	
	
	/*
	 * Ce drapeau indique si une animation (effet de transition
	 * ou inertie du scroll) est en cours
	 */
	private volatile boolean animating=false;
	private float velocity;
	
	/*
	 * Il s'agit du facteur d'animation pour l'effet de transition paramétré
	 * charger d'animer la vue depuis la miniature jusqu'à la taille finale
	 * en plein écran en passant par un éventuel effet de transition
	 */
	private float effectFactor=-1;
	
	
	/*
	 * Drapeau nous indiquant si l'utilisateur est en train de scroller
	 * depuis son doigt ou si l'inertie est activé
	 */
	private boolean scrolling=false;
	
	/*
	 * Décalage horizontal courant du panoramique
	 */
	private float shift=0;
	
	
	/*
	 * Bitmap du masque utilisé en accélération matérielle pour
	 * ombrer les zones situées hors du masque du composant
	 */
	public MozzoBitmap masking=null;
	private boolean hardwareAcc=false;
	
	
	/*
	 * Avec le principe de mutualisation, il nous fait un objet
	 * Paint particulier pour le filtrage de l'image d'arriere plan
	 */
	private Paint filtering=new Paint();
	
	/*
	 * Afin d'éviter de créé une matrice à chaque itération lorsque
	 * nous dessinons les images nous mutualisons la matrice utilisée
	 * pour redimensionner le bitmap à avec le canevas
	 */
	private Matrix matrix=new Matrix();
	
	/*
	 * Rectangle de destination couvrant le canvas, recalculé
	 * à chaque dessin
	 */
	private RectF dstRect=null;
	
	/**
	 * Constructeur avec passage en paramètre de ma page courant et du composant associé
	 * @param c Contexte de l'activité
	 */
	public MozzoPanoramaView(Context c,MozzoPage p,MozzoIAC_Panorama com,MozzoMagView mag) {
		super(c);
		this.page=p;
		component=com;
		magView=mag;
		
		/*
		 * Il est important de vouloir onDraw() même si on ne dessine pas le
		 * Canvas non clippé afin de positionner correctement le clipping
		 */
		setWillNotDraw(false);
	}

	@Override
	public void onDraw(Canvas canvas) {
		
		// The save count is restored at the end so the clipping set by setClipping does not leak
		// to other views.
		int nSaveCount=canvas.save();
		// dstRect is rebuilt on every frame because the push effects offset it in place.
		dstRect=new RectF(0,0,getWidth(),getHeight());
		
		/*
		 * Si nous ne sommes pas en mode hardware, le masquage des zones d'ombres
		 * s'effectue par clipping du Canvas
		 */
		if(!hardwareAcc)
			component.zone.setClipping(canvas,magView.m_wRatioForPicto,magView.m_hRatioForPicto,ready,component.backColor,false,0,0);
		
		/*
		 * Affichage de la couleur d'arriere plan si l'opacité
		 * est strictement supérieure à 0%
		 */
		drawBackground(canvas);
		
		/*
		 * Le composant n'est pas encore chargé
		 * en plein écran. Il s'agit d'un effet de 
		 * transition
		 */
		if(!ready&&effectFactor!=-1){
			// filtering is shared with the background and the mask. The background was already
			// drawn, so this alpha applies to the panorama.
			if(component.effect.equals("Alpha")||component.effect.equals("Dissolve")||component.effect.equals("Divide")){
				filtering.setAlpha((int)(255*effectFactor));
				
			}
			else if(component.effect.equals("PushLeft")){
				// Push offsets shrink as effectFactor grows. At 0.25 on a view 800 wide, the image
				// starts 600 pixels to the left.
				int nShiftX=-(int)((1-effectFactor)*getWidth());
				dstRect.left+=nShiftX;
				dstRect.right+=nShiftX;
			}
			else if(component.effect.equals("PushRight")){
				int nShiftX=(int)((1-effectFactor)*getWidth());
				dstRect.left+=nShiftX;
				dstRect.right+=nShiftX;
			}
			else if(component.effect.equals("PushTop")){
				int nShiftY=-(int)((1-effectFactor)*getHeight());
				dstRect.top+=nShiftY;
				dstRect.bottom+=nShiftY;
			}
			else if(component.effect.equals("PushDown")){
				int nShiftY=(int)((1-effectFactor)*getHeight());
				dstRect.top+=nShiftY;
				dstRect.bottom+=nShiftY;
			}
		}
		else if(!magView.zooming){
			filtering.setFilterBitmap(true);
			filtering.setAntiAlias(true);
		}
			
		
		
		/*
		 * Phase de lecture dans le fichier Zip
		 */
		MozzoBitmap bmp=null;
		try {
			bmp=MozzoBitmapManager.instance.getFromZip(component.picture360);
		} catch (IOException e) {
			Log.e("MOZZO_READER","IOException caught while loading 360 image",e);
		}
		
		/*
		 * Phase de dessin du panoramique
		 */
		if(bmp!=null){
			drawBitmap(canvas,bmp);
			bmp.lock=false;
		}
		
		/*
		 * Phase de dessin de l'image sur avant-plan
		 */
		if(ready&&component.foregroundImage!=null&&!component.foregroundImage.equals("")){
			try {
				MozzoBitmap foregroundImage=MozzoBitmapManager.instance.getFromZip(component.foregroundImage);
				drawImageForeground(canvas,foregroundImage);
				foregroundImage.lock=false;
			} catch (IOException e) {
				Log.e("MOZZO_READER","IOException caught while drawing diaporama",e);
			}
		}
		
		/*
		 * Si nous sommes en accélération matérielle le masquage s'effectue
		 * en dessinant un bitmap masque
		 */
		if(hardwareAcc&&!component.zone.maskType.equals("rectangle")){
			
			/*
			 * Masque non encore généré, lancement de la génération
			 */
			if(masking==null){
				try {
					// The mask is drawn only if masking is non-null after this step. A failed
					// generation skips the mask for this frame.
					MozzoIAC_LayoutHelper.generateMask(page,magView,component,this,true);
				} catch (IOException e) {
					Log.e("MOZZO_READER","IOException caught while generating mask for panorama view");
				}
			}
			/*
			 * Masque déjà existant, on le bloque dans la liste
			 */
			else
				masking=MozzoBitmapManager.instance.lockBitmap(masking);
			
			/*
			 * Dessin du masque
			 */
			if(masking!=null){
				RectF srcRectMask=new RectF(0,0,masking.width,masking.height);
				RectF dstRectMask=new RectF(0,0,getWidth(),getHeight());
				matrix.reset();
				matrix.setRectToRect(srcRectMask,dstRectMask,ScaleToFit.FILL);

				if(hardwareAcc){
					BitmapShader shader = new BitmapShader(masking.bmp, TileMode.CLAMP, TileMode.CLAMP);
					shader.setLocalMatrix(matrix);
					filtering.setShader(shader);
					canvas.drawRect(dstRectMask,filtering);
				}
				else
					canvas.drawBitmap(masking.bmp, matrix,null);
				masking.lock=false;
			}
		}
		
		canvas.restoreToCount(nSaveCount);
	}

	
	private void drawBackground(Canvas canvas){
		if(component.opacity>0)
		{
			/*
			 * Affichage du fond de couleur avec gestion de
			 * l'opacité
			 */
			filtering.setColor(component.backColor);
			if(component.opacity<100)
				filtering.setAlpha(component.opacity*255/100);
			else
				filtering.setAlpha(255);
			filtering.setStyle(Paint.Style.FILL);
			canvas.drawRect(dstRect,filtering);
		}
	}
	
	
	/*
	 * Cette méthode consiste à scaler fixe le bitmap sur
	 * la hauteur et en ne laissant pas apparaître les
	 * extrémités droite et gauche. C'est à partir de ce calcul
	 * que l'on calcule si la multiplication du bitmap via le
	 * décalage est nécessaire.
	 */
	private void drawBitmap(Canvas canvas,MozzoBitmap bmp){
		/*
		 * Facteur de réduction entre l'affichage et le composant
		 * initial. Cela nous permet de calculer les décalages d'inertie
		 * de manière homogène
		 */
		float ratio=(float)component.zone.maskWidth/(float)getWidth();
		
		/*
		 * Nous remettons à 0 le shift si la vue s'éloigne trop par la gauche
		 * ou par la droite du panoramique
		 */
		if(shift>bmp.width)
			shift=0;
		else if(shift<-bmp.width)
			shift=0;
		
		/*
		 * Création du rectangle de la zone source du bitmap avec ses
		 * décalages
		 */
		RectF srcRect=new RectF(0,0,(int)(((float)(getWidth()*bmp.height))/(float)getHeight()),bmp.height);
		// The finger shift is scaled by maskWidth over the view width, so inertia moves the
		// panorama the same way at any display size. For example, with maskWidth 400 and a view
		// 800 wide, a shift of 100 moves the source window by 50 bitmap pixels.
		srcRect.left+=(shift)*ratio;
		srcRect.right+=(shift)*ratio;

		/*
		 * Correction du shift pour le cas ou les extrémités du panoramique
		 * se touchent
		 */
		while(srcRect.right>bmp.width){
			// The window is moved back by whole bitmap widths until its right edge lies inside the
			// bitmap. A left edge that is still negative is filled by the seam strip drawn below.
			srcRect.left-=bmp.width;
			srcRect.right-=bmp.width;
		}
		while(srcRect.left<-bmp.width){
			srcRect.left+=bmp.width;
			srcRect.right+=bmp.width;
		}
		
		/*
		 * Dessin de la zone principale
		 */
		matrix.reset();
		// The source width was computed as view width times bitmap height over view height, so its
		// aspect matches dstRect and CENTER fills the view. A view 800x400 over a bitmap 1000 high
		// gives a window 2000 wide.
		matrix.setRectToRect(srcRect,dstRect,ScaleToFit.CENTER);
		canvas.drawBitmap(bmp.bmp,matrix,filtering);
		
		
		/*
		 * Dessin d'une deuxième partie ou point de raccord si le rectangle
		 * dépasse la limite grauche du bitmap
		 */
		if(srcRect.left<0){
			// Seam strip: the part of the window left of 0 is taken from the right end of the
			// bitmap. With left at -30 and a bitmap 2000 wide, the source is 1970 to 2000.
			RectF srcLeftRect=new RectF(bmp.width+srcRect.left,0,bmp.width,bmp.height);
			RectF dstRectCopy=new RectF(dstRect);
			// The strip's width is the missing source width scaled by the view height over the
			// bitmap height, plus one source pixel. That extra pixel makes the strip overlap the
			// main drawing at the join.
			dstRectCopy.right=(-srcRect.left+1)*(float)getHeight()/(float)bmp.height;
			matrix.reset();
			matrix.setRectToRect(srcLeftRect,dstRectCopy,ScaleToFit.FILL);
			canvas.drawBitmap(bmp.bmp,matrix,filtering);
		}
		
	}
	
	/*
	 * Permet d'afficher une image en avant plan du composant sans
	 * clipping
	 */
	private void drawImageForeground(Canvas canvas,MozzoBitmap bmp){
		// The foreground is stretched to the view independently on each axis. A 400x300 image in
		// an 800x600 view gives ratios of 2 and 2 and fills the view.
		float wRatio=(float)getWidth()/(float)bmp.bmp.getWidth();
		float hRatio=(float)getHeight()/(float)bmp.bmp.getHeight();
		
		/*
		 * On crée le rectangle source du bitmap
		 */
		RectF srcForegroundRect=new RectF(0,0,bmp.width,bmp.height);
		
		/*
		 * On crée le rectangle de destination pour le
		 * redimensionnement à la hauteur effective du composant
		 */
		RectF dstForegroundRect=new RectF((getWidth()>>1)-(bmp.width>>1)*wRatio,(getHeight()>>1)-(bmp.height>>1)*hRatio
				,(getWidth()>>1)+(bmp.width>>1)*wRatio,(getHeight()>>1)+(bmp.height>>1)*hRatio);
		
		/*
		 * Dessin de la zone principale
		 */
		matrix.reset();
		matrix.setRectToRect(srcForegroundRect,dstForegroundRect,ScaleToFit.FILL);
		
		if(hardwareAcc){
			BitmapShader shader = new BitmapShader(bmp.bmp, TileMode.CLAMP, TileMode.CLAMP);
			shader.setLocalMatrix(matrix);
			filtering.setShader(shader);
			canvas.drawRect(dstForegroundRect,filtering);
		}
		else
			canvas.drawBitmap(bmp.bmp,matrix,filtering);
	}
	
	
	
	
	/*
	 * Sends unload statistics, stops and remove animation if needed
	 * and finally calls for bitmap unloading
	 */
	@Override
	public void unload(){
		
		/*
		 * We send the stats of the unloading picture
		 */
		if(MozzoReaderController.statistic!=null)
			MozzoReaderController.statistic.onInterractivityStop(component.name);
		
		if(getAnimation()!=null){
			getAnimation().cancel();
			setAnimation(null);
		}
			
		/*
		 * On libère le cache de dessin de la vue
		 */
		destroyDrawingCache();
		
		MozzoBitmap bmp=MozzoBitmapManager.instance.findFromZip(component.picture360);
		if(bmp!=null)
			MozzoBitmapManager.instance.unload(bmp);
		bmp=MozzoBitmapManager.instance.findFromZip(component.foregroundImage);
		if(bmp!=null)
			MozzoBitmapManager.instance.unload(bmp);
	}

	@Override
	public void layout() {
		// Layout runs first so that the mask is generated at the new size.
		MozzoIAC_LayoutHelper.layout(magView,this,this,-1);
		
		/*
		 * Génération du masque de transparence
		 */
		if(hardwareAcc&&!component.zone.maskType.equals("rectangle"))
		{
			try {
				MozzoIAC_LayoutHelper.generateMask(page,magView,component,this,true);
			} catch (IOException e) {
				Log.e("MOZZO_READER","IOException caught while generating mask for panorama view");
			}
		}
		
		/*
		 * Handling of the effect transition
		 */
		if(!ready)
		{
			/*
			 * Settings of the animation if such is to be performed
			 */
			if(effectFactor==-1 && component.effect!=null&&!component.effect.equals("None"))
			{	
								
				MozzoEffectAnimation oEffect=new MozzoEffectAnimation(this);
				oEffect.setDuration(1000);
				oEffect.setAnimationListener(this);
				startAnimation(oEffect);
			}
			/*
			 * No effect, the component is directly set as ready
			 */
			else if(component.effect==null||component.effect.equals("None"))
				ready=true;
		}
	}

	@Override
	public MozzoIAComponent getComponent() {
		return component;
	}

	@Override
	public MozzoPage getPage() {
		return page;
	}
	
	

	/**
	 * Cette méthode représente le code qui indique comment doit evolué le facteur
	 * de transition lorsque l'on passe d'un état à un autre. La paramètre floatant
	 * entré est comprit entre 0 et 1
	 */
	@Override
	public void setEffectInterpolation(float f) {
		
		/*
		 * Le effet d'inertie du scroll persiste après
		 * la fin du passage du mode miniature au mode plein
		 * fenêtre
		 */
		if(ready){
			
			// Inertia runs only once ready and fades to zero as f reaches 1. The step is deltaV
			// squared times 0.02, moved against the sign of velocity. With velocity 800 and f 0,
			// deltaV is 40 and the step is 32. The total distance depends on how many frames call
			// this method.
			float deltaV=velocity*((1-f))*0.05f;
			if(velocity>0)
				shift-=deltaV*deltaV*0.02f;
			else
				shift+=deltaV*deltaV*0.02f;
		}
		effectFactor=f;
		postInvalidate();
	}

	
	@Override
	public boolean acceptScroll() {
		return true;
	}

	@Override
	public boolean acceptDoubleTap() {
		return false;
	}

	@Override
	public boolean acceptScale() {
		return false;
	}

	@Override
	public boolean acceptSwipe() {
		return !component.eventsDisabled?true:false;
	}

	@Override
	public boolean onSwipe(int direction, float x, float y, float velocityX,
			float velocityY) {
		if(!component.eventsDisabled){
			boolean result=false;
			/*
			 * On divise la vitesse par 4, bornée par la largeur de la vue,
			 * pour le défilement d'inertie
			 */
			if(velocityX>0)
				velocity=Math.min(velocityX/4,getWidth());
			else
				velocity=Math.max(velocityX/4,-getWidth());
			// Inertia starts from a swipe only if a scroll is in progress. A swipe alone only
			// records the velocity.
			if(scrolling)
				result=onTouchUp();
			return result;
		}
		else
			return false;
	}

	@Override
	public boolean onDoubleTap(float x, float y) {
		return false;
	}

	/*
	 * Il s'agit de l'action de déplacement du doigt 
	 */
	@Override
	public boolean onScroll(float distanceX, float distanceY, float x, float y) {
		if(ready){
			if(getAnimation()!=null)
				getAnimation().cancel();
			scrolling=true;
			
			// The move is quadratic in distance and keeps its sign. A 10 pixel drag adds 5 to
			// shift.
			if(distanceX>0)
				shift+=distanceX*distanceX*0.05f;
			else
				shift-=distanceX*distanceX*0.05f;
			
			postInvalidate();
		}
		return true;
	}

	@Override
	public boolean onSingleTap(float x, float y) {
		return true;
	}

	@Override
	public boolean onScale(float x, float y, float scaleFactor) {
		return false;
	}

	/*
	 * L'animation d'inertie pour le scroll ne commence que lors du TouchUp
	 */
	@Override
	public boolean acceptTouchUp() {
		return true;
	}

	@Override
	public boolean acceptTouchDown() {
		return true;
	}

	@Override
	public boolean onTouchUp() {
		boolean result=true;
		// No inertia animation starts while another animation, such as the transition effect, is
		// running.
		if(!animating){
			/*
			 * Sur le TouchUp nous lançons l'animation
			 * d'inertie du scroll
			 */
			if(scrolling&&velocity!=0){
				MozzoEffectAnimation anim=new MozzoEffectAnimation(this);
				anim.setAnimationListener(this);
				// The duration is twice the speed, in ms. After the clamp in onSwipe it is at most
				// twice the view width.
				anim.setDuration((long)(Math.abs(velocity)*2f));
				startAnimation(anim);
			}
			else
				result=false;
		}
		return result;
	}

	/*
	 * Si l'utilisateur réeffectue un TouchDown pendant que l'on est en train d'animer le composant
	 * l'animation est arrêtée
	 */
	@Override
	public boolean onTouchDown(float x, float y) {
		
		// A touch down during the transition does not cancel it. Only an animation started after
		// ready is stopped.
		if(ready)
			if(getAnimation()!=null)
				getAnimation().cancel();
		return false;
	}

	
	/*
	 * Permet de détecter la fin et le début d'animation
	 */
	@Override
	public void onAnimationEnd(Animation animation) {
		// Animation.cancel() also reaches this method for a started animation. So cancelling the
		// transition makes the view ready, and cancelling inertia clears the velocity.
		animating=false;
		scrolling=false;
		velocity=0;
		if(!ready)
			ready=true;
		postInvalidate();
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
		
	}

	@Override
	public void onAnimationStart(Animation animation) {
		animating=true;
	}

	@Override
	public MozzoBitmap getMasking() {
		return masking;
	}

	@Override
	public void setMasking(MozzoBitmap mBmp) {
		masking=mBmp;
	}

	@Override
	public void reverseEffect() {
		/*
		 * On décharge le composant et on réaffiche son picto
		 */
		unload();
		component.hidePicto=false;
		magView.removeView(this);
		magView.routeEventsToActivated=false;
		magView.requestLayout();
	}

}
