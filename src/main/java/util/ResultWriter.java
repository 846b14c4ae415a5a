package util;

import ZalteTra.Key;
import ZalteTra.Parameters;
import ZalteTra.RunningMode;

import ij.IJ;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.StringJoiner;

import org.supercsv.cellprocessor.ift.CellProcessor;
import org.supercsv.io.CsvListWriter;
import org.supercsv.io.ICsvListWriter;
import org.supercsv.prefs.CsvPreference;

public class ResultWriter{
	
	private static File getFile(Key key, String filename){
		String out = Parameters.getPath(key);
		Path p = Paths.get(out);
		if (Files.notExists(p , LinkOption.NOFOLLOW_LINKS) || Files.isRegularFile(p, LinkOption.NOFOLLOW_LINKS)){
			//file not exists yet or if exists a regular file
			out = p.getParent().toString();
		}
		return Paths.get(out, filename).toFile();
	}

	
	//current time stamp used in output file names
	private static String getTime(){
		DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmm");
		Date date = new Date();
		
		return dateFormat.format(date);
	}
	
	
	//write the header of csv file as a single row
	public static String csvHeader(List<String> header, RunningMode mode, String prefix) {
		boolean append = false;
		String time = getTime();
		String filename = csvFile(mode.dirIn(), prefix, time);
		try (ICsvListWriter writer = new CsvListWriter(new FileWriter(getFile(mode.dirOut(), filename), append),  CsvPreference.STANDARD_PREFERENCE)) {
			
			writer.writeHeader(header.toArray(new String[header.size()]));

		}catch (IOException e) {
			IJ.error("Could not save header of the " + filename + " file!");
		}
		return filename;
	}
	
	
	
	//write the header of csv file as a single row
		public static void csvClassifier(List<String> header, Key key, String filename) {
			final boolean append = true;

			try (ICsvListWriter writer = new CsvListWriter(new FileWriter(getFile(key, filename), append), CsvPreference.STANDARD_PREFERENCE)) {		
				writer.writeHeader(header.toArray(new String[header.size()]));

			}catch (IOException e) {
				IJ.error("Could not save header of the " + filename + " file!");
			}
		}
	
	/**
	 * Write a row to a CSV file.
	 * @param cProcessor - cell processors of the columns
	 * @param row - values to save, the order should be the same as in the header
	 * @param filename - file name to write
	 */
	public static void csvWrite(CellProcessor[] cProcessor, List<Object> row, RunningMode mode, String filename) {

		//append to the existing file
		final boolean append = true;
			try (ICsvListWriter writer = new CsvListWriter(new FileWriter(getFile(mode.dirOut(), filename), append), CsvPreference.STANDARD_PREFERENCE)) {
			
				writer.write(row, cProcessor);
			
			} catch (IOException e) {
				IJ.error("Could not save results to " + filename);
			}
	
	}
	
	public static void csvClassifierWrite(CellProcessor[] cProcessor, List<Object> row, Key key, String filename) {

		//append to the existing file
		final boolean append = true;

			try (ICsvListWriter writer = new CsvListWriter(new FileWriter(getFile(key, filename), append), CsvPreference.STANDARD_PREFERENCE)) {
				writer.write(row, cProcessor);

			} catch (IOException e) {
				IJ.error("Could not save results to " + filename);
			}

	}
	
	public static void writeData(CellProcessor[] cProcessor, List<Object> row, String prefix){
		csvWrite(cProcessor, row, RunningMode.ANALYSIS, csvFile(prefix));
	}

	
	/**
	 * Return the csv file name made of a prefix and the analysis input folder name
	 * @param prefix - prefix of the file name
	 * 
	 * @return csv file name
	 */
	public static String csvFile(String prefix) {
		
		String path = Parameters.getPath(Key.IN_ANALYSIS);
		Path p = Paths.get(path);
		String dir = p.getFileName().toString(); 
		StringJoiner sj = new StringJoiner("_");
		sj.add(prefix).add(dir);
		
		return sj.toString() +".csv";
	}
		
	public static String csvFile(Key key, String prefix, String time) {
		
		String path = Parameters.getPath(key);
		Path p = Paths.get(path);
		String dir = p.getFileName().toString(); 
		StringJoiner sj = new StringJoiner("_");
		sj.add(prefix).add(dir).add(time);
		
		return sj.toString() +".csv";
	}
}
