/*
 * Paints a sky-and-ground scene into a CImage within the area rx, ry, rw, rh. render() runs its
 * passes in a fixed order: sky gradient, seeded stars, then a sun halo and a sun disc drawn
 * through the GradRenderer subclasses. After those come seeded clouds, the ground gradient,
 * optional sky-to-ground reflections and smoothing of the ground. Sun height, derived from the
 * pole, celestialRotation and sunAngle, drives most of the colors. Angles become pixels through
 * get60Height(), so the scene scales with rh.
 */
package cytafen.ui;

import java.util.Random;

import cytafen.ColorUtil;
import cytafen.gen.RenderUtil;
import cytafen.gen.Renderer;
import cytafen.gen.Smoother;
import cytafen.image.CImage;

public class SkyRenderer
{
	////////////////////////////////////////////////////////////////
	// Ratio modes
	////////////////////////////////////////////////////////////////
	
	public static final int RATIO_LIN =0;
	public static final int RATIO_LOG =1;
	
	/**
	 * Log mode returns rat/(1+rat): 1 gives 0.5 and 3 gives 0.75, so large values approach 1. rat
	 * is clamped at -0.9 so the divisor never reaches zero. Unknown modes act as linear.
	 */
	public static final double ratio(double rat, int mode) {
		switch(mode) {
		case(RATIO_LIN): return rat;
		case(RATIO_LOG):
			if( rat < -0.9 ) rat = -0.9;
			return 1-1/(1+rat);
		default:
			return rat;
		}
	}
	
	/**
	 * 0 at innerRad and 1 at outerRad. For example, inner 50 and outer 150 give 0.5 for a point
	 * 100 away from (x0, y0).
	 */
	public static final double radialRatio(double x0, double y0, double innerRad, double outerRad, double x, double y) {
		x -= x0; y -= y0;
		double dist = Math.sqrt(x*x + y*y);		
		if( outerRad - innerRad == 0 ) throw new RuntimeException("Zero difference in inner/outer radius: "+innerRad);
		return  (dist-innerRad)/(outerRad-innerRad);
	}
	/**
	 * With x0 == x1 the x term drops out, giving (y-y0)/(y1-y0): 0 on y0's row and 1 on y1's row.
	 */
	public static final double lineRatio(double x0, double y0, double x1, double y1, double x, double y) {
		double tdx = x1-x0, tdy = y1-y0;
		double dx = (x0==x1) ? 0 : x-x0;
		double dy = (y0==y1) ? 0 : y-y0;		
		return  (dx+dy)/(tdx+tdy);
	}

	////////////////////////////////////////////////////////////////
	// Renderers
	////////////////////////////////////////////////////////////////
	
	public static abstract class GradRenderer implements Renderer {
		public int c0, c1, blower, bupper, ratMode;
		public GradRenderer( int c0, int c1, int blower, int bupper, int ratMode ) {
			this.c0 = c0; this.c1 = c1;
			this.blower = blower; this.bupper = bupper;
			this.ratMode = ratMode;
		}
		public static final int DRAW_NORMAL =0;
		public static final int DRAW_ADD    =1;
		public static final int DRAW_MAX    =2;
		public static final int DRAW_MAXADD =3;
		
		public int drawMode = DRAW_NORMAL;
		public GradRenderer withDrawMode( int drawMode ) {
			this.drawMode = drawMode;
			return this;
		}
		protected abstract double getRat(int x, int y);
		/**
		 * An end color with zero alpha stands for the pixel underneath, so a gradient to 0 fades
		 * into the existing image. A result with zero alpha leaves the pixel unchanged. Otherwise
		 * drawMode picks how the result combines with bcolor.
		 */
		public int get( double rat, int bcolor ) {
			int c0 = this.c0, c1 = this.c1;
			if( (c0 & 0xFF000000) == 0 ) c0 = bcolor;
			if( (c1 & 0xFF000000) == 0 ) c1 = bcolor;
			int nucol = ColorUtil.gradient(c0, c1, ratio(rat,ratMode), blower, bupper);
			if( (nucol & 0xFF000000) == 0 ) return bcolor;
			switch( drawMode ) {
			case DRAW_ADD:
				return ColorUtil.addColor(bcolor,nucol);
			case DRAW_MAX:
				return ColorUtil.maxColor(bcolor,nucol);
			case DRAW_MAXADD:
				return ColorUtil.maxAddColor(bcolor,nucol);
			default:
				return nucol;
			}
		}
		
		/**
		 * Reads incolor and writes outcolor at the same index, so both may be the same array; the
		 * index assumes rows of length width.
		 */
		public void render(int[] incolor, int[] data, int[] outcolor, int width, int height, int rx, int ry, int rw, int rh) {
			for( int y=ry+rh-1; y>=ry; --y ) for( int x=rx+rw-1; x>=rx; --x ) {
				int idx = y*width + x;
				double rat = getRat(x,y);
				outcolor[idx] = get( rat, incolor[idx] );
			}
		}
	}
	
	public static class RadGradRenderer extends GradRenderer {
		public double centerX, centerY;
		public double innerRadius, outerRadius;
		public RadGradRenderer( int c0, int c1, double cx, double cy, double iRad, double oRad, int blower, int bupper, int ratMode ) {
			super(c0,c1,blower,bupper,ratMode);
			centerX = cx; centerY = cy;
			innerRadius = iRad; outerRadius = oRad;
		}
		protected double getRat(int x, int y) {
			return radialRatio(centerX, centerY, innerRadius, outerRadius, x, y);
		}
	}
	
	public static class LineGradRenderer extends GradRenderer {			
		public double x0, y0, x1, y1;
		public LineGradRenderer( int c0, int c1, double x0, double y0, double x1, double y1, int blower, int bupper, int ratMode ) {
			super(c0,c1,blower,bupper,ratMode);
			this.x0 = x0; this.y0 = y0;
			this.x1 = x1; this.y1 = y1;
		}
		public double getRat(int x, int y) {
			return lineRatio(x0,y0,x1,y1,x,y);
		}		
	}

	////////////////////////////////////////////////////////////////
	// Sky renderer
	////////////////////////////////////////////////////////////////

	CImage image;
	public int rx,ry,rw,rh;
	public long seed;
	public SkyRenderer( CImage image ) {
		this.image = image;
		this.rx = 0;
		this.ry = 0;
		this.rw = image.width;
		this.rh = image.height;
	}
	
	// How much of the image is sky
	public double skyRatio = 0.6;
	
	public int cloudCount = 80;
	// How far through their movement the clouds are
	public double cloudPhase;
	public double cloudScale = 1; 
	
	// Location of north celestial pole, relative to the horizon center, in units of get60Height()
	public double poleX = 0, poleY = 0;
	
	// How much the sky is rotated about celestial pole, in terms of radians
	public double celestialRotation = 0;
	
	public double sunAngle = 90;
	public double starDensity = 0.001;
	public int groundReflectionWeight = 5;
	public int groundHorizonColor = 0;
	public int groundNearColor = 0;
	public int groundReflection = 0;
	
	public void initField() {
		initField(0xFF558855, 0xFF338833);
	}
	
	public void initField(int nearcolor, int farcolor) {
		this.groundNearColor = nearcolor;
		this.groundHorizonColor = farcolor;
		this.groundReflection = 0;
	}
	
	public void initOcean() {
		initOcean(0xFF335588, 0xFF336688, 10, 1); 
	}
	public void initClearOcean() {
		initOcean(0, 0, 0, 1); 
	}
	public void initOcean(int nearcolor, int farcolor, int groundReflectionWeight, int reflection) {
		this.groundNearColor = nearcolor;
		this.groundHorizonColor = farcolor;
		this.groundReflection = reflection;
		this.groundReflectionWeight = groundReflectionWeight;
	}
	
	/**
	 * The number of pixels counted as 60 degrees, so angle-to-pixel conversions scale with the
	 * area height. For example rh=300 gives 100, which makes 30 degrees 50 pixels.
	 */
	public int get60Height() {
		return rh/3;
	}
	public double angToPix(double ang) {
		return get60Height() * ang / 60; 
	}
	public double pixToAng(double pix) {
		return pix * 60 / get60Height();
	}

	/**
	 * Rotates (x, y) by celestialRotation about the pole's pixel position. At rotation π/2, the
	 * point (d, 0) lands d pixels straight above the pole.
	 */
	public void getStarPosition( float[] result, float x, float y ) {
		float cos = (float)Math.cos(celestialRotation);
		float sin = (float)Math.sin(celestialRotation);
		float[] pp = getPolePosition();	
		result[0] = x*cos + y*sin + pp[0];
		result[1] = y*cos - x*sin + pp[1];
	}
	
	public float[] getSunPosition() {
		float[] rpos = {0,0};
		getStarPosition( rpos, (float)angToPix(sunAngle), 0 );
		return rpos;
	}
	
	public float[] getPolePosition() {
		return new float[] {
			(float)(poleX * get60Height() + rx + rw/2),
			(float)(poleY * get60Height() + getHorizonY())
		};
	}
	
	public double getSunHeight() {
		float[] pos = getSunPosition();
		return pixToAng( getHorizonY() - pos[1] );
	}
	
	public int getSunColor() {
		float[] sunPos = getSunPosition();
		int sunAngleY = (int)pixToAng(getHorizonY() - sunPos[1]);
		return ColorUtil.mixColor( 0xFFFFEEDD, 0xFFFFD4AA, Math.max(0, sunAngleY), 5 );
	}
	
	public double getSunHalfRad() {
		// Halo radius is the disc radius plus a margin taken from near-ground brightness, at least
		// 5 and otherwise at most 20 degrees of pixels. With rh=300 at sun height 60 this is 50 +
		// min(255, 100) = 150.
		return getSunRad() + Math.max(5, Math.min( getGroundNearBrightness(), angToPix(20) ) );
	}
	public double getSunRad() {
		return angToPix(10);
	}
	
	public int getBlueHalfHeight() {
		// The sky gradient's dark end, in pixels above the horizon: sun height plus 60 degrees,
		// never below 1. With rh=300 and the sun on the horizon this gives 100.
		return (int)Math.max(1,angToPix(getSunHeight()) + angToPix(60));
	}
	
	public int getBlack() {
		return ColorUtil.color(0,0,Math.min(68, (int)getSunHeight()+64));
	}
	
	public int getBlue() {
		return ColorUtil.mixColor( 0xFF6699FF, 0xFFFF8866, Math.abs( (int)getSunHeight() ), 20 );
	}
	
	public int getCloudColor() {
		return ColorUtil.mixColor(ColorUtil.scaleColor(0xFFDDDDDD, (int)(255*maxAt(getSunHeight(),90,200))), 0xFFDDBB99, 10, (int)(40*maxAt(getSunHeight(),-15,40)));		
	}
	
	/**
	 * Cosine bump: 1 at maxPos, 0 at range away or farther. maxAt(30, 60, 90) = cos(π/6) ≈ 0.87,
	 * so near-ground brightness is 220 at sun height 30.
	 */
	public double maxAt(double num, double maxPos, double range) {
		double dist = Math.abs(num-maxPos);
		if( dist > range ) return 0;
		return Math.cos( dist / range * Math.PI / 2 );
	}
	
	public int getGroundNearColor() {
		return ColorUtil.scaleColor( groundNearColor, getGroundNearBrightness() );
	}
	
	public int getGroundHorizonColor() {
		return ColorUtil.scaleColor( groundHorizonColor, getGroundHorizonBrightness() );
	}
	
	public int getGroundNearBrightness() {	
		return (int)(255 * maxAt(getSunHeight(),60,90));
	}

	public int getGroundHorizonBrightness() {
		return (int)(255 * maxAt(getSunHeight(),90,180));
	}
	
	public int getHorizonY() {
		return (int)(ry + rh*skyRatio);
	}
	
	public void render( Renderer r, int rx, int ry, int rw, int rh ) {
		RenderUtil.render(r, image, rx, ry, rw, rh);
	}
	
	public int getStarBrightness() {
		return 255 - getGroundNearBrightness();
	}
	
	protected float dist( float[] from, float[] to ) {
		float dx = from[0]-to[0], dy = from[1]-to[1];
		return (float)Math.sqrt( dx*dx+dy*dy );
	}
	/**
	 * Stars fill a square centered on the pole whose half side is the distance to the farthest
	 * area corner, so every rotation still covers the area. rad 500 at density 0.001 gives 250
	 * stars. Seeding from seed means rotation moves the same stars. Only pixels inside the area
	 * and above the horizon change, and maxColor keeps stars from darkening the sky.
	 */
	public void drawStars() {
		float x,y;
		
		// Figure out how many stars
		float[] pp = getPolePosition();
		float d00 = dist( pp, new float[] { rx, ry } );
		float d01 = dist( pp, new float[] { rx, ry+rh } );
		float d10 = dist( pp, new float[] { rx+rw, ry } );
		float d11 = dist( pp, new float[] { rx+rw, ry+rh } );
		float rad = Math.max( Math.max(d00,d01), Math.max(d10,d11) );
		int starCount = (int)(rad*rad*starDensity);
		int starBright = getStarBrightness();
		int hy = getHorizonY();
		Random r = new Random(seed);
		int b;
		float[] xltpos = new float[] { 0, 0 };
		for( int i=0; i<starCount; ++i ) {
			x = rad*2 * (float)(r.nextDouble()-0.5);
			y = rad*2 * (float)(r.nextDouble()-0.5);
			b = (int)(255*r.nextDouble());
			getStarPosition( xltpos, x, y );
			x = xltpos[0];
			y = xltpos[1];
			
			if( x >= rx && x < rx+rw && y >= ry && y < hy )
			{
				b = b*starBright / 255;
				int idx = ((int)y)*image.width + (int)x;
				image.color[idx] = ColorUtil.maxColor( image.color[idx], ColorUtil.color( b,b,b ) );
			}
		}
	}
	
	/**
	 * Scans the cloud box widened by 20 pixels left and right and 10 above and below, clipped to
	 * the area. Thickness falls from 1 at the center to 0 at the ellipse with semi-axes w/2 and
	 * h/2, plus up to 0.05 of noise.
	 */
	public void drawCloud( int color, Random rand, int cx, int cy, int w, int h ) {
		int x = cx - w/2, y = cy - h/2; // Cloud center at cx,cy
		int[] bcolors = image.color;
		for( int iy=y+h+10; iy>=y-10; --iy ) for( int ix=x+w+20; ix>=x-20; --ix ) {
			if( iy < ry || iy >= ry+rh || ix < rx || ix >= rx+rw ) continue;
			double dx = (ix - cx) / (w/2.0);
			double dy = (iy - cy) / (h/2.0);
			double dist = Math.sqrt(dx*dx+dy*dy);
			double thickness = Math.max(0, 1 - dist + rand.nextDouble()*0.05);
			int idx = iy*image.width+ix;
			bcolors[idx] = ColorUtil.mixColor( bcolors[idx], color, 10, (int)(thickness*20) );
		}
	}

	public double getCloudSize() {
		// rw=600 and rh=300 give (200+150)/2 = 175 times cloudScale; each cloud's width is a
		// random fraction of this.
		return cloudScale * (rw/3 + rh/2)/2;
	}
	
	public void drawClouds() {
		int x,y,cw,ch;
		double ay, ax;
		int width = image.width;
		int hy = getHorizonY();
		Random rand = new Random(seed);
		// The seeded generator is read in the fixed order ay, ax, size, nextInt. Reordering these
		// reads moves every cloud for a given seed.
		for( int i=0; i<cloudCount; ++i ) {
			ay = rand.nextDouble();
			ax = rand.nextDouble();
			// Higher clouds (small ay) shift further per unit of cloudPhase. The floor wraps ax
			// into [0,1), and x spans -width/2 to 1.5*width, so clouds wrap around beyond the
			// edges.
			ax += cloudPhase*(1-ay);
			ax -= Math.floor(ax);
			x = (int)(width*2 * ax - width/2);
			y = ry + (int)((hy - ry) * ay );
			cw = ch = (int)(getCloudSize()*rand.nextDouble());
			drawCloud( getCloudColor(), new Random(rand.nextInt()), x, y, cw, ch/3 );
		}
	}
	
	/**
	 * Each ground row hy+k reads the mirrored sky row hy-1-k, jittered by up to 80 rows and 10
	 * columns and clamped into the sky. Math.random makes this differ on every run, unlike stars
	 * and clouds.
	 */
	protected void reflectSkyToGround() {
		int hy = getHorizonY();
		int gy, gx, skyy, skyx, skyidx, idx;
		for( gy=hy; gy<ry+rh; ++gy ) for( gx=rx; gx<rx+rw; ++gx ) {
			skyy = hy -1 - (gy-hy) + (int)(Math.random()*160-80);
			skyx = gx + (int)(Math.random()*20-10);
			if( skyy < ry ) skyy = ry;
			if( skyy >= hy ) skyy = hy-1;
			if( skyx < rx ) skyx = rx;
			if( skyx >= rx+rw ) skyx = rx+rw-1;
			skyidx = skyy*image.width + skyx;
			idx = gy*image.width + gx; 
			// Bright sky reflects more strongly: brightness 212 adds up to (212-192)*5 = 100 of
			// weight, while 193 or darker adds up to 5.
			int mixscale = ColorUtil.brightness(image.color[skyidx]) - 192;
			if( mixscale < 1 ) mixscale = 1;
			mixscale *= 5;
			image.color[idx] = ColorUtil.mixColor(
				image.color[idx], image.color[skyidx],
				5, groundReflectionWeight+(int)(Math.random()*mixscale)
			);
		}
	}
	
	/**
	 * Order matters: stars and sun combine by max with what is already drawn, clouds cover the
	 * sun, and reflections read the finished sky.
	 */
	public void render()
	{
		int hy = getHorizonY();
		
		float[] sunPos = getSunPosition();
		int sunX = (int)sunPos[0];
		int sunY = (int)sunPos[1];
		
		// Sky gradient, blue at the horizon fading to dark above
		render( new LineGradRenderer(getBlue(), getBlack(), 0, hy, 0, hy-getBlueHalfHeight(), 1, 1, RATIO_LOG), rx,ry,rw,hy-ry );

		drawStars();

		// Sun in the half-sky of its color
		render( new RadGradRenderer(getSunColor(), 0, sunX, sunY, getSunRad(), getSunHalfRad(), 2, 0, RATIO_LOG ).withDrawMode(GradRenderer.DRAW_MAX), rx, ry, rw, hy-ry );
		// Solid sun disc
		render( new RadGradRenderer(getSunColor(), getSunColor(), sunX, sunY, 0, getSunRad(), 2, 2, RATIO_LIN ).withDrawMode(GradRenderer.DRAW_MAXADD), rx, ry, rw, hy-ry );
		drawClouds();

		// Set up (dark) approaching-horizon gradient
		render( new LineGradRenderer(getGroundHorizonColor(), getGroundNearColor(), 0, hy, 0, ry+rh, 0, 0, RATIO_LIN), rx, hy, rw, ry+rh-hy );
		
		// Add some ground reflections!
		for( int i=0; i<groundReflection; ++i ) reflectSkyToGround();
		
		// Smooths only the ground rows, reading and writing image.color in place.
		Smoother s = new Smoother( 0,0,0, 1,1, 3, 0,0,0 );
		s.render( image.color, null, image.color, image.width, image.height, rx, hy, rw, ry+rh-hy );		
	}
}
