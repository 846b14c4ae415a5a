/*
 * Saves ImageJ images and XChart category charts as files in folders taken from Parameters.
 * saveImage names the file after the image title, adds an optional underscore-joined suffix and
 * appends the extension of the chosen ImgType, while saveChart writes a PNG into the output
 * folder.
 */
package util;

import ZalteTra.Key;
import ZalteTra.Parameters;

import ij.ImagePlus;
import ij.io.FileSaver;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.StringJoiner;

import javax.imageio.ImageIO;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.knowm.xchart.BitmapEncoder;
import org.knowm.xchart.CategoryChart;

public class ImageWriter {

	/**
	 * toString returns the lowercase extension that saveImage appends to the file name.
	 */
	public enum ImgType {
		PNG("png"), TIF("tif");
		private final String type;
		private ImgType(String type) { this.type = type; }
		public String toString() { return type; }
	}
	
	public static void saveImage (ImagePlus image, Key key, String info) {
		saveImage(image, key, info, ImgType.PNG);
	}
	
	public static void saveImage (ImagePlus image, Key key, String info, ImgType imgType) {
		String dir = Parameters.getPath(key);
		FileSaver saver = new FileSaver(image);
		String fn = image.getTitle();
		// Blank info (null, empty or whitespace) keeps the bare title; for example, title img1
		// with info mask and PNG gives img1_mask.png.
		if (StringUtils.isNotBlank(info))
			fn = new StringJoiner("_").add(image.getTitle()).add(info).toString(); 
		Path filedir = Paths.get(dir, new StringJoiner(".").add(fn).add(imgType.toString()).toString());
		if (imgType == ImgType.PNG) saver.saveAsPng(filedir.toString());
		else saver.saveAsTiff(filedir.toString());
	}
	
	public static void saveChart(CategoryChart chart, String filename,
			String dimension) throws IOException {
		BufferedImage image = BitmapEncoder.getBufferedImage(chart);
		String fn = FilenameUtils.removeExtension(filename);
		if (dimension != null && !dimension.isEmpty()) fn = filename + "_" + dimension;
		else fn = filename;
		String path = Paths.get(Parameters.getPath(Key.OUTPUT_DIR), fn+".png").toString();
		// ImageIO.write returns false when no writer handles the format, and that case is turned
		// into an IOException here.
		if (!ImageIO.write(image, "png", new File(path))) 
			throw new IOException("Chart not saved");
		// After a successful save, any file named as the chart plus _excl.png in the output folder
		// is deleted.
		String excl = fn + "_excl.png";
		Files.deleteIfExists(Paths.get(Parameters.getPath(Key.OUTPUT_DIR), excl));
	}
	
}
