/*
 * Writes one purity result per image into a CSV in the purity running mode: writeHeader creates
 * the file and returns its name, and saveData appends a row built from the last row of the given
 * table. A row titled Total keeps only its title and leaves the other cells empty.
 */
package util;

import ZalteTra.ExtTable;
import ZalteTra.RunningMode;
import ZalteTra.StrDefs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.supercsv.cellprocessor.FmtBool;
import org.supercsv.cellprocessor.FmtDate;
import org.supercsv.cellprocessor.Optional;
import org.supercsv.cellprocessor.ift.CellProcessor;

public class PurityCSV {

  private static String[] PURITY_HEADER = 
		  new String[]{"Image", "Date", "Time", "ZalteTra version", "Purity"};
  
  private static List<String> header() {
	  return Arrays.stream(PURITY_HEADER).collect(Collectors.toList());
  }
  
  /**
   * Every column is optional; the date and time processors wrap FmtDate in Optional so that the
   * null cells of a Total row pass through.
   */
  private static CellProcessor[] csvCellProcessors(List<String> header) {
    CellProcessor[] processor = new CellProcessor[header.size()]; 
    for (int i = 0; i < processor.length; i++) {
		processor[i] = new Optional();
	}
    processor[1] = new Optional(new FmtDate("dd.MM.yyyy"));
    processor[2] = new Optional(new FmtDate("HH:mm"));
    if (header.contains("Valid")) processor[3] = new FmtBool("y", "n");
    return processor;      
  }
  
  private static List<Object> csvData(String title, ExtTable rt, int row) {
    List<Object> list = new ArrayList<Object>();
    list.add(title);
    if (!title.equals("Total")) {
    	Date date = new Date();
    	list.add(date);
    	list.add(date);
    	list.add(StrDefs.VERSION);
        list.add(rt.getValue("Purity", row));
    }
    else IntStream.range(1, header().size()).forEach(i -> list.add(null));
    return list;
  }
  
  public static String writeHeader() {
	  return ResultWriter.csvHeader(header(), 
			  RunningMode.PURITY, StrDefs.PURITY_PREFIX);
  }
  
  public static void saveData(String title, ExtTable rt, String fn) {
	  CellProcessor[] cProc = csvCellProcessors(header());
	  // Only the table's last row, index rt.size()-1, is written.
	  List<Object> data = csvData(title, rt, rt.size()-1);
  	  ResultWriter.csvWrite(cProc, data, 
  	  			RunningMode.PURITY, fn);
  }
  
}
