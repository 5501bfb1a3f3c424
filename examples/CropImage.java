import cytafen.image.CImage;
import cytafen.image.ZImage;
import cytafen.image.ZImageCropper;
import cytafen.rc.ZImageCache;
import cytafen.ui.SimpleImageFrame;

/**
 * Uses the library's own calls: reads a saved frame through a ZImageCache, crops it to its
 * opaque part and shows it in a window.
 * Run: java -cp target/cytafen-1.0-SNAPSHOT.jar examples/CropImage.java out 00000000000000000000-0000
 */
public class CropImage {
	/**
	 * args[0] is the directory the cache reads from and args[1] the image name; the file looked
	 * for is that name plus ".png".
	 */
	public static void main(String[] args) {
		ZImageCache cache = new ZImageCache(args[0]);
		ZImage image = (ZImage)cache.get(args[1]);
		if( image == null ) {
			System.err.println("No image "+args[1]+".png in "+args[0]);
			System.exit(1);
		}
		// Cropping keeps only the opaque part, so the result can be smaller than the image on
		// either axis.
		CImage cropped = new ZImageCropper().crop(image).getResultImage();
		System.out.println("Cropped "+image.width+"x"+image.height+" to "+cropped.width+"x"+cropped.height);
		SimpleImageFrame.popupImage(args[1]+" (cropped)", (ZImage)cropped);
	}
}
