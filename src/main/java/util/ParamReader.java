/*
 * Loads boolean settings from zaltetra_params.txt files into static Parameters fields. readParams
 * first parses the file in the ImageJ folder and then the one in the folder for the given key, so
 * a setting present in both ends up with the local value. Each file is a CSV whose header row
 * names the columns Parameter and Value. Each row's Value is parsed as a boolean and stored
 * according to its Parameter name.
 */
package util;

import ZalteTra.Key;
import ZalteTra.Parameters;

import ij.IJ;

import java.io.FileReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.supercsv.cellprocessor.FmtBool;
import org.supercsv.cellprocessor.ParseBool;
import org.supercsv.cellprocessor.constraint.NotNull;
import org.supercsv.cellprocessor.ift.CellProcessor;
import org.supercsv.io.CsvMapReader;
import org.supercsv.io.ICsvMapReader;
import org.supercsv.prefs.CsvPreference;

public class ParamReader {

	/**
	 * NotNull requires a Parameter cell; ParseBool turns the Value cell into a Boolean, accepting
	 * forms such as y/yes/true/1 and n/no/false/0, and any other text throws an unchecked Super
	 * CSV exception that leaves this method.
	 */
	private static CellProcessor[] readProcessors() {
		final CellProcessor[] procs = new CellProcessor[] {
        new NotNull(), 
        new ParseBool()
		};
		return procs;
	}
		  
	/**
	 * Formats booleans as y or n, forms that ParseBool accepts again on reading.
	 */
	private static CellProcessor[] writeProcessors() {
		final CellProcessor[] procs = new CellProcessor[] {
        new NotNull(), 
        new FmtBool("y", "n")
		};
		return procs;
	}
	
	/**
	 * Builds one row map keyed by header[0] and header[1], for example {Parameter=dropBlue,
	 * Value=true} when the header is Parameter,Value.
	 */
	private static Map<String, Object> paramBool(String[] header, 
		String descriptor, boolean param) {
		final Map<String, Object> map = new HashMap<String, Object>();
		map.put(header[0], descriptor);
		map.put(header[1], param);
		return map;
	}
	
	private static void parseParams(final Path path) {
		
	      // With surroundingSpacesNeedQuotes(true), unquoted spaces around a cell are dropped, so
	      // a row like dropBlue , y reads as dropBlue and y.
	      try (ICsvMapReader reader = new CsvMapReader(new FileReader(path.toFile()), 
	    		  new CsvPreference.Builder(CsvPreference.EXCEL_PREFERENCE).surroundingSpacesNeedQuotes(true).build())) { 
	          
	         // the header elements are used as keys of the read map
	         final String[] header = reader.getHeader(true);
	         final CellProcessor[] proc = readProcessors();
	         
	         Map<String, Object> paramMap;
	         // read returns null at end of file. Rows apply in file order, so a later row for the
	         // same name overwrites an earlier one.
	         while( (paramMap = reader.read(header, proc)) != null) {
	        	 if (paramMap.get("Parameter").equals("prenormalized"))
	        		 Parameters.prenormalized = (Boolean) paramMap.get("Value");

	        	 else if (paramMap.get("Parameter").equals("showNormalized"))
	        		 Parameters.showNormalized = (Boolean) paramMap.get("Value");
	        	 
	        	 else if (paramMap.get("Parameter").equals("dropBlue"))
	        		 Parameters.dropBlue = (Boolean) paramMap.get("Value");
	        	 
	        	 else if (paramMap.get("Parameter").equals("saveProbabs")) {
	        		 Parameters.saveProbabs = (Boolean) paramMap.get("Value");
	        		 IJ.log("saveProbabs: " + Parameters.saveProbabs);
	        	 }
	        	 else if (paramMap.get("Parameter").equals("resizeBeforeNormalization"))
	        		 Parameters.resizeBeforeNormalization = (Boolean) paramMap.get("Value");
	        	 
	        	 else if (paramMap.get("Parameter").equals("saveNormalized"))
	        		 Parameters.saveNormalized = (Boolean) paramMap.get("Value");
	        	 
	        	 else if (paramMap.get("Parameter").equals("useProbMaps"))
	        		 Parameters.useProbMap = (Boolean) paramMap.get("Value");
	        	 
	        	 else if (paramMap.get("Parameter").equals("purity"))
	        		 Parameters.purity = (Boolean) paramMap.get("Value");
	        	 
	        	 else if (paramMap.get("Parameter").equals("useEdges"))
	        		 Parameters.edges = (Boolean) paramMap.get("Value");
	        	 
	        	 else if (paramMap.get("Parameter").equals("isletSampler")) {
	        		 Parameters.isletsSampler = (Boolean) paramMap.get("Value");
	        		 // The sampler flag sets doResize and resizeBeforeNormalization to its
	        		 // opposite, overriding any earlier resizeBeforeNormalization row, while a
	        		 // later such row overrides it in turn.
	        		 Parameters.doResize = !Parameters.isletsSampler;
	        		 Parameters.resizeBeforeNormalization = !Parameters.isletsSampler;
	        	 }
	        	 else IJ.log("Parameter " + paramMap.get("Parameter") + " not recognized");
	         }
      		// Logs the resulting state after each file; saveProbabs is logged when read, and
      		// purity is not logged.
      		IJ.log("prenormalized: " + Parameters.prenormalized);
      		IJ.log("showNormalized: " + Parameters.showNormalized);
      		IJ.log("dropBlue: " + Parameters.dropBlue);
      		IJ.log("resizeBeforeNormalization: " + Parameters.resizeBeforeNormalization);
      		IJ.log("saveNormalized: " + Parameters.saveNormalized);
      		IJ.log("useProbMaps: " + Parameters.useProbMap);
      		IJ.log("useEdges: " + Parameters.edges);
      		IJ.log("isletSampler: " + Parameters.isletsSampler);
      		
	      } catch (IOException e) {
	    	  // A read failure ends only this file; readParams still goes on to check the next
	    	  // file.
	    	  IJ.error("Error reading Fiji.app/zaltetra_params.txt");
	      }
	}
	
  public static void readParams(final Key key) {
	  String ijPath = IJ.getDirectory("imagej");
	  IJ.log(ijPath);
	  Path global = Paths.get(ijPath, "zaltetra_params.txt");
	  // NOFOLLOW_LINKS makes a symbolic link count as present even if its target is missing.
	  if (Files.exists(global, new LinkOption[]{ LinkOption.NOFOLLOW_LINKS})) {
		  IJ.log("global zaltetra_params.txt found");
		  parseParams(global);
	  }
	  // If the key's folder is the ImageJ folder, the same file is found and parsed twice.
	  Path local = Paths.get(Parameters.getPath(key), "zaltetra_params.txt");
	  if (Files.exists(local, new LinkOption[]{ LinkOption.NOFOLLOW_LINKS})) {
		  IJ.log(local + ":");
		  IJ.log("local zaltetra_params.txt found");
		  parseParams(local);
	  }
  }
  
}
