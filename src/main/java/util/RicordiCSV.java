package util;

import ZalteTra.ExtTable;
import ZalteTra.ImageTable;
import ZalteTra.Key;
import ZalteTra.Parameters;
import ZalteTra.RunningMode;
import ZalteTra.StrDefs;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.supercsv.cellprocessor.FmtBool;
import org.supercsv.cellprocessor.FmtDate;
import org.supercsv.cellprocessor.Optional;
import org.supercsv.cellprocessor.ift.CellProcessor;

public class RicordiCSV {

	private static String[] RICORDI_HEADER = {"Image", "Date", "Time", "Valid", "ZalteTra version", "Classifier", "Note", 
			"Pixel size [µm]", "Note","Operator", "Islet size>µm", "Islet count",  
			"Volume (Prolate) [nl]", "Volume (Prolate) [IE]", "Volume (Sphere) [IE]"};
	
	/**
	 * Return Declaration of the Ricordi style data columns
	 * 
	 * @return header of Ricordi style data
	 */
	private static List<String> header(){
		return Stream.concat(Arrays.stream(RICORDI_HEADER), Parameters.ricBins.stream()).collect(Collectors.toList());
	}
	
	/**
	 * Declaration of the Ricordi style data columns
	 * @return an array of cell processors
	 */
	private static CellProcessor[] csvCellProcessors() {

		final CellProcessor[] processor = new CellProcessor[header().size()];
		for(int i = 0; i < processor.length; i++){
			processor[i] = new Optional();
		}
		processor[1] = new Optional(new FmtDate("dd.MM.yyyy"));
		processor[2] = new Optional(new FmtDate("HH:mm"));
		processor[3] = new Optional(new FmtBool("y", "n")); // false to n, true to y

		return processor;
	}
	
	/**
	 * Collect the Ricordi style data values of a table row
	 * 
	 * @param title - label of the row
	 * @param table - data values
	 * @param row - row of the table
	 * @return list of data values
	 */
	private static List<Object> csvData(String title, ExtTable table, int row){
		List<Object> list = new ArrayList<>();
		list.add(title);
		//if the input is not the total line
		if(!title.equals("Total valid")){
			
			//current date and time for the processed image
			Date date = new Date();
			list.add(date);
			list.add(date);
			list.add(table.isValid(row));
			list.add(StrDefs.VERSION);
			if (Parameters.useClassifier) {
				String path = Parameters.getPath(Key.CLASSIFIER_NAME);
				list.add(Paths.get(path).getFileName().toString());				
			} else{
				list.add(null);
			}
			list.add(Parameters.note);
			list.add(Parameters.dXpixNorm);	
			list.add(Parameters.note);
			list.add(Parameters.operator);			
			
		}else{
			//if the input is the total line
			for(int i = 0; i< 9; i++) list.add(null);
		}	
		
		//islet size
		list.add(Parameters.thrDiam);

		list.add(Math.round(table.getValue(ImageTable.RT_ISLET_NO, row)));
		
		list.add(table.getValue(ImageTable.VOL_PROLATE_TOT, row));
		list.add(table.getValue(ImageTable.IEQ_PROLATE_TOT, row));
		list.add(table.getValue(ImageTable.IEQ_SPHERE_TOT, row));
		for(String bin : Parameters.ricBins){
			list.add(table.getValue(bin, row));
		}	
		
		return list;
	}
	
	/**
	 * Save Ricordi data of a single image to a file
	 * 
	 * @param label (String) Input data row label
	 * @param filename (String) file name
	 */
	public static void saveHistogramData(String label, ExtTable table, String filename) {
			final CellProcessor[] cProc = RicordiCSV.csvCellProcessors();
			List<Object>data = RicordiCSV.csvData(label, table, table.size()-1);
			ResultWriter.csvWrite(cProc, data,  RunningMode.ANALYSIS, filename);
	}

	/**
	 * Save Ricordi data of a batch to a file
	 * 
	 * @param labels (String[]) - labels of rows
	 * @param filename (String) file name
	 */
	public static void saveHistogramData(String[] labels, ExtTable table, String filename) {
		
		final CellProcessor[] cProc = RicordiCSV.csvCellProcessors();
		List<Object>data;
		final int rows = table.getCounter();
		
		for(int row = 0; row < rows; row++){
			
			//valid rows first
			if(table.isValid(row)){
				data = RicordiCSV.csvData(labels[row], table, row);
				//write the row with the data 
				ResultWriter.csvWrite(cProc, data, RunningMode.ANALYSIS, filename);
			}
		}
			
		for(int row = 0; row < rows; row++){
				
			//then invalid rows
			if(!table.isValid(row)){
				data = RicordiCSV.csvData(labels[row], table, row);
				//write the row with the data 
				ResultWriter.csvWrite(cProc, data, RunningMode.ANALYSIS, filename);
			}
		}
	}

	
	/**
	 * Make a header for the output Ricordi-style data table
	 * 
	 * @return name of the file with the header
	 */
	public static String writeHeader() {		
		return ResultWriter.csvHeader(header(), RunningMode.ANALYSIS,  "analysis");
	}

}
