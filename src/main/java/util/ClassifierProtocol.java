/*
 * Writes a classifier protocol CSV: writePreamble derives a file name from the classifier file
 * name and the current time, then appends rows for version, classifier, folder, operator, date,
 * time and an Image/GT heading. Each write overload then appends one row per training image,
 * pairing its title with the ground-truth slice label at the same position. All rows go through
 * ResultWriter under Key.CLASSIFIER_NAME, so the preamble must run first to fix the file name that
 * every later row shares.
 */
package util;

import ZalteTra.IsletPlus;
import ZalteTra.Key;
import ZalteTra.Parameters;
import ZalteTra.StrDefs;

import ij.ImagePlus;
import ij.ImageStack;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.supercsv.cellprocessor.FmtDate;
import org.supercsv.cellprocessor.Optional;
import org.supercsv.cellprocessor.ift.CellProcessor;

/*
 * writes dedicated classifier info into a protocol csv file
 */
public class ClassifierProtocol {

	/**
	 * Each call appends one two-cell row (label, value) to the protocol file fn.
	 */
	private static void writeString(String name, String value, String fn) {
		List<String> fields = new ArrayList<String>();
		fields.add(name);
		fields.add(value);
		ResultWriter.csvClassifier(fields, Key.CLASSIFIER_NAME, fn);
	}

	/**
	 * The first cell passes through unchanged via Optional; the second prints the Date as
	 * day.month.year.
	 */
	private static void writeDate(Date date, String fn) {
		CellProcessor[] processor = new CellProcessor[2];
		processor[0] = new Optional();
		processor[1] = new FmtDate("dd.MM.yyyy");
		List<Object> list = new ArrayList<Object>();
		list.add("Date:");
		list.add(date);
		ResultWriter.csvClassifierWrite(processor, list, Key.CLASSIFIER_NAME, fn);
	}
	
	/**
	 * Same row layout as writeDate, but the second cell shows only the hours and minutes of the
	 * same Date.
	 */
	private static void writeTime(Date date, String fn) {
		CellProcessor[] processor = new CellProcessor[2];
		processor[0] = new Optional();
		processor[1] = new FmtDate("HH:mm");
		List<Object> list = new ArrayList<Object>();
		list.add("Time:");
		list.add(date);
		ResultWriter.csvClassifierWrite(processor, list, Key.CLASSIFIER_NAME, fn);
	}
	
	// returns the fn of the protocol file
	private static String writePreamble() {
		Path path = Paths.get(Parameters.getPath(Key.CLASSIFIER_NAME));
        String classifier = path.getFileName().toString();
        // Minute resolution means two protocols written within the same minute for the same
        // classifier get the same file name.
        DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmm");
		// One Date instance feeds the file name and the Date and Time rows, so all three agree.
		Date date = new Date();
		String fn = classifier + "_protocol_" + dateFormat.format(date) + ".csv"; 
		writeString("ZalteTra version:", StrDefs.VERSION, fn);
    	writeString("Classifier:", classifier, fn);
    	writeString("Path:", path.getParent().toString(), fn);
    	writeString("Operator:", Parameters.operator, fn);
    	writeDate(date, fn);
    	writeTime(date, fn);
		// Heading row for the image/ground-truth pairs that follow the preamble.
		writeString("Image", "GT", fn);
    	return fn;
	}

	// the name and the order of the training images are written out so the 
	// dedicated GT frames can be identified in the ImageJ GUI
	public static void write(Key key, List<ImagePlus> img, ImagePlus gt) {
		
		String fn = writePreamble();
		
		// gtLabels is 0-based, so gtLabels[i] belongs to GT slice i+1 and pairs with the i-th
		// image of the list.
		synchronized (img) {
	    	
			Iterator<ImagePlus> it = img.iterator();
			String[] gtLabels = gt.getStack().getSliceLabels();
			int i=0;
			
			while (it.hasNext()) {
				ImagePlus image = it.next();
				String title = image.getTitle();	
				writeString(title, gtLabels[i++], fn);
			} 
		}         
	}

	// the name and the order of the training images are written out from an IsletPlus stack
	public static void write(Key key, IsletPlus img, ImagePlus gt) {
		
		String fn = writePreamble();	
		synchronized (img) {
			String[] gtLabels = gt.getStack().getSliceLabels();
			ImageStack stack = img.getStack();
			// ImageStack slices are numbered from 1, hence getSliceLabel(i+1) paired with the
			// 0-based gtLabels[i].
			for (int i = 0; i < stack.size(); i++) {
				String title = stack.getSliceLabel(i+1);
				writeString(title, gtLabels[i], fn);
			}    	
		}    	  	
	}

}
