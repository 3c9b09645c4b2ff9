import prefuse.util.ColorLib;

public class ImprovedColorLib extends ColorLib
{
//------------------------------------------------------------------------------
//
// METHODS
//
//------------------------------------------------------------------------------

//
// STATIC PUBLIC METHODS
//
/**
 * Create a color palette within the grayscale color space.
 * @param n number of colors in the palette.
 * @param a alpha value (from 0 to 255) for all colors.
 * @return an array of colors in the palette.
 */
public static int[] getGrayscalePalette(int n, int a)
{
   int[] cm = new int[n];
   
   for (int i = 0; i < n; ++i) {
       // Entry i gets gray level 255*i/(n-1), rounded. For example, n = 3 gives 0, 128 and 255,
       // which are stored reversed below.
       int g = Math.round(255 * i / (n-1.f));
       
       // reversed palette: runs from white to black
       cm[n-i-1] = gray(g, a);
   }
   
   return cm;
}

/**
 * Yellow-orange-red palette interpolated from nine color stops.
 */
public static int[] getYlOrRePalette(int n, int a) {
	int[] map = new int[n];
	double[] r = { 255,255,254,254,253,252,227,189,128 };
	double[] g = { 255,237,217,178,141,78,26,0,0 };
	double[] b = { 204,160,118,76,60,42,28,38,38 };
	for ( int i=0; i<n; ++i ) {
		// f stays below 8 because i < n, so j is at most 7 and j+1 never passes the ninth stop.
		// For example, n = 16 and i = 1 give f = 0.5, halfway between stops 0 and 1.
		double f = 8*(i/(double)n);
		int    j = integral(f);
		f = fractional(f);
		double w1 = (1-f);
		double r1 = w1*r[j] + f*r[j+1];
		double g1 = w1*g[j] + f*g[j+1];
		double b1 = w1*b[j] + f*b[j+1];
		// Channels are truncated, not rounded.
		map[i] = rgba((int)r1,(int)g1,(int)b1,a);
	}
	return map;
}

/**
 * Yellow-green-blue palette interpolated from nine color stops.
 */
public static int[] getYlGnBuPalette(int n, int a) {
	int[] map = new int[n];
	double[] r = { 255,237,199,127,65,29,34,37,8 };
	double[] g = { 255,248,233,205,182,145,94,52,29 };
	double[] b = { 217,177,180,187,196,192,168,148,88 };
	for ( int i=0; i<n; ++i ) {
		double f = 8*(i/(double)n);
		int    j = integral(f);
		f = fractional(f);
		double w1 = (1-f);
		double r1 = w1*r[j] + f*r[j+1];
		double g1 = w1*g[j] + f*g[j+1];
		double b1 = w1*b[j] + f*b[j+1];
		map[i] = rgba((int)r1,(int)g1,(int)b1,a);
	}
	return map;
}

//
// STATIC PRIVATE METHODS
//
/** 
 * Integral component extractor. 
 */
private static int integral(double f) { return (int)f; }

/** 
 * Fractional component extractor. 
 */
private static double fractional(double f) { int i = integral(f); return f-i; }
}
