/*
 * Turns rows of an IsletsTable into CSV rows for the analysis results, one row per islet whose
 * diameter exceeds a threshold. writeHeader creates the file through ResultWriter and returns its
 * name, which callers then pass to saveIsletData. Each row repeats the image label, timestamp,
 * version and calibration ahead of the per-islet measures.
 */
package util;

import ZalteTra.IsletsTable;
import ZalteTra.Parameters;
import ZalteTra.RunningMode;
import ZalteTra.StrDefs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.IntStream;

import org.supercsv.cellprocessor.FmtDate;
import org.supercsv.cellprocessor.FmtNumber;
import org.supercsv.cellprocessor.Optional;
import org.supercsv.cellprocessor.ift.CellProcessor;

public class IsletCSV {
	
	/**
	 * Micro sign used in the unit labels of the header.
	 */
	private static char mikro = '\u00B5';
	private static String[] ISLET_HEADER = 
		{"Image", "Date", "Time", "ZalteTra version", 
		"Pixel size [" + mikro + "m]", "Diameter >" + mikro + "m",
		"Islet index", "Islet size [" + mikro + "m]", 
		"Area [" + mikro + "m]", "Semi-major [" + mikro + "m]", "Semi-minor [" + mikro + "m]",  
		"Volume (Prolate) nl", "Volume (Sphere) nl", "Volume (Prolate) [IE]", "Volume (Sphere) [IE]"};
  
	/**
	 * Builds one processor per header column; most columns pass through, columns 1 and 2 format
	 * the same Date as a date and as a time, and column 5 uses the DecimalFormat pattern 0., which
	 * drops fraction digits.
	 */
	private static CellProcessor[] csvCellProcessors() {
		CellProcessor[] processor = new CellProcessor[ISLET_HEADER.length];
		for (int i = 0; i < processor.length; i++)
			processor[i] = new Optional();
		processor[0] = new Optional();
		processor[1] = new FmtDate("dd.MM.yyyy");
		processor[2] = new FmtDate("HH:mm");
		processor[3] = new Optional();
		processor[5] = new FmtNumber("0.");  // diameter threshold
		return processor;      
	}
	
	/**
	 * Values are added in ISLET_HEADER order, so adding or moving a column means changing both
	 * places.
	 */
	private static List<Object> csvData(String label, IsletsTable rt, int row) {
		List<Object> list = new ArrayList<Object>();
		Date date = new Date();
		list.add(label);
		list.add(date);
		list.add(date);
		list.add(StrDefs.VERSION);
		list.add(Parameters.dXpixNorm);
		list.add(Parameters.thrDiam);
		// The islet index is 1-based: table row 0 is reported as islet 1.
		list.add(row+1);
		list.add(rt.getValue("Diam", row));
		list.add(rt.getValueAsDouble(0, row));
		// Major and Minor hold full axis lengths; halving them gives the semi-axes named in the
		// header.
		list.add(rt.getValue("Major", row)/2);
		list.add(rt.getValue("Minor", row)/2);
		list.add(rt.getValue(IsletsTable.VOL_PROLATE_nl, row));
		list.add(rt.getValue(IsletsTable.VOL_SPHERE_nl, row));
		list.add(rt.getValue(IsletsTable.IEQ_PROLATE, row));
		list.add(rt.getValue(IsletsTable.IEQ_SPHERE, row));
		return list;
	}
  
	public static void saveIsletData(String label, IsletsTable rt, 
			double thrDiam, String filename) {
		CellProcessor[] cProc = csvCellProcessors();
  		// forEachOrdered keeps the table order in the file, and the strict test skips islets whose
  		// diameter equals the threshold.
  		IntStream.range(0, rt.size())
  			.filter(row -> rt.getDiam(row) > thrDiam)
  			.forEachOrdered(row -> {
  				List<Object> data = csvData(label, rt, row);
	  	  		ResultWriter.csvWrite(cProc, data, 
	  	  			RunningMode.ANALYSIS, filename);
  			});
	}
	
	public static String writeHeader() {
		return ResultWriter.csvHeader(Arrays.asList(ISLET_HEADER), 
  	  			RunningMode.ANALYSIS, StrDefs.ISLETS_PREFIX);
	}
}
