package cytafen.io.image;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import javax.imageio.ImageIO;

import cytafen.image.CImage;
import cytafen.image.ImageContext;
import cytafen.image.SimpleImageContext;
import cytafen.image.ZImage;

/**
 * Reads and writes images as ordinary ARGB PNGs. Two private ancillary chunks, placed right after
 * IHDR, carry what a viewer does not need: "zgRB" holds grab x, grab y (ints) and the z scale (a
 * double), and "zdAT" holds a ZImage's data ints (type and depth), deflated.
 */
public class ZImageIO {
	static final String GRAB_CHUNK = "zgRB";
	static final String DATA_CHUNK = "zdAT";
	// The 8-byte signature and the IHDR chunk (length, type, 13 bytes of data, CRC).
	static final int IHDR_END = 8 + 4 + 4 + 13 + 4;
	
	/**
	 * Grab point 0,0, z scale 1, no text chunks.
	 */
	public static void writeImageAsPng( ZImage img, OutputStream os ) throws IOException {
		writeImageContextAsPng(new SimpleImageContext(img, 0, 0, 1), null, os);
	}
	
	/**
	 * The image must be a CImage; only a ZImage gets a data chunk. Each entry of text, if not
	 * null, becomes a tEXt chunk.
	 */
	public static void writeImageContextAsPng( ImageContext ic, Map text, OutputStream os ) throws IOException {
		CImage img = (CImage)ic.getImage();
		BufferedImage bi = new BufferedImage(img.width, img.height, BufferedImage.TYPE_INT_ARGB);
		bi.setRGB(0, 0, img.width, img.height, img.color, 0, img.width);
		ByteArrayOutputStream plain = new ByteArrayOutputStream();
		ImageIO.write(bi, "png", plain);
		byte[] png = plain.toByteArray();
		
		DataOutputStream dos = new DataOutputStream(os);
		// Signature and IHDR are copied unchanged. PNG requires IHDR first, and its data is always
		// 13 bytes, so IHDR_END is 33.
		dos.write(png, 0, IHDR_END);
		
		ByteArrayOutputStream grab = new ByteArrayOutputStream();
		DataOutputStream gos = new DataOutputStream(grab);
		gos.writeInt(ic.getGrabX());
		gos.writeInt(ic.getGrabY());
		// The grab chunk is always 16 bytes: two 4-byte ints and an 8-byte double, all big-endian.
		gos.writeDouble(ic.getZScale());
		writeChunk(dos, GRAB_CHUNK, grab.toByteArray());
		
		if( img instanceof ZImage ) {
			int[] data = ((ZImage)img).data;
			ByteArrayOutputStream zd = new ByteArrayOutputStream();
			// One big-endian int per pixel before deflating: a 100x100 image gives 40000 bytes.
			DataOutputStream zos = new DataOutputStream(new DeflaterOutputStream(zd));
			for( int i=0; i<img.width*img.height; ++i ) {
				zos.writeInt(data[i]);
			}
			// Closing finishes the deflate stream; taken before this, the chunk would be cut
			// short.
			zos.close();
			writeChunk(dos, DATA_CHUNK, zd.toByteArray());
		}
		
		if( text != null ) {
			for( Iterator i=text.entrySet().iterator(); i.hasNext(); ) {
				Map.Entry e = (Map.Entry)i.next();
				// tEXt is keyword, NUL, then text, in Latin-1. Characters outside Latin-1 become
				// '?'.
				writeChunk(dos, "tEXt", (e.getKey()+"\0"+e.getValue()).getBytes(StandardCharsets.ISO_8859_1));
			}
		}
		
		// The rest, image data through IEND, follows the added chunks unchanged.
		dos.write(png, IHDR_END, png.length-IHDR_END);
		dos.flush();
	}
	
	protected static void writeChunk( DataOutputStream dos, String type, byte[] content ) throws IOException {
		byte[] t = type.getBytes(StandardCharsets.ISO_8859_1);
		CRC32 crc = new CRC32();
		// The CRC covers type and content but not the length, as PNG requires.
		crc.update(t);
		crc.update(content);
		dos.writeInt(content.length);
		dos.write(t);
		dos.write(content);
		// getValue gives the unsigned value in a long. The cast keeps its low 32 bits, so writeInt
		// writes the same four bytes.
		dos.writeInt((int)crc.getValue());
	}
	
	/**
	 * Gives a ZImage when the PNG has a data chunk and a CImage otherwise. Without a grab chunk
	 * the grab point is 0,0 and the z scale 1.
	 */
	public static ImageContext readImageContextFromPng( InputStream is ) throws IOException {
		// Held in memory because it is parsed twice: by ImageIO for the pixels, then here for the
		// chunks.
		byte[] png = is.readAllBytes();
		BufferedImage bi = ImageIO.read(new ByteArrayInputStream(png));
		if( bi == null ) throw new IOException("Not a readable PNG");
		int w = bi.getWidth(), h = bi.getHeight();
		int[] color = bi.getRGB(0, 0, w, h, null, 0, w);
		
		int[] data = null;
		int grabX = 0, grabY = 0;
		double zScale = 1;
		// Starts past the 8-byte signature. Input that ends before IEND ends in an EOFException.
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(png, 8, png.length-8));
		while( true ) {
			int len = dis.readInt();
			byte[] t = new byte[4];
			dis.readFully(t);
			String type = new String(t, StandardCharsets.ISO_8859_1);
			// Stops at IEND without reading its CRC.
			if( "IEND".equals(type) ) break;
			byte[] content = new byte[len];
			dis.readFully(content);
			dis.readInt(); // CRC
			if( GRAB_CHUNK.equals(type) ) {
				DataInputStream gis = new DataInputStream(new ByteArrayInputStream(content));
				grabX = gis.readInt();
				grabY = gis.readInt();
				zScale = gis.readDouble();
			} else if( DATA_CHUNK.equals(type) ) {
				DataInputStream zis = new DataInputStream(new InflaterInputStream(new ByteArrayInputStream(content)));
				// Sized from the decoded image, so a data chunk holding fewer than w*h ints ends
				// in an EOFException.
				data = new int[w*h];
				for( int i=0; i<data.length; ++i ) {
					data[i] = zis.readInt();
				}
			}
		}
		
		CImage img;
		if( data != null ) {
			img = new ZImage(w, h, color, data);
		} else {
			img = new CImage(w, h, color);
		}
		return new SimpleImageContext(img, grabX, grabY, zScale);
	}
}
