/*
 * Extends the ImageJ results table with column statistics that skip rows whose Valid column is not
 * "y". When no Valid column exists every row counts, so mean, standard deviation, sums and the
 * valid count all work on the same set of rows. isValid and toggleValid read and flip that same
 * per-row flag.
 */
package ZalteTra;

import ij.measure.ResultsTable;

import java.util.stream.IntStream;

public class ExtTable extends ResultsTable {
	
	public static String RT_VALID = "Valid";
	
	/**
	 * Builds a new stream on each call, because an IntStream can be consumed only once.
	 */
	private IntStream getRows() {
		if (this.getColumnIndex(RT_VALID) != -1) {
			return IntStream.range(0, this.size()).filter(i -> "y".equals(this.getStringValue(RT_VALID, i)));
		} else {
			return IntStream.range(0, this.size());
		}
	}
	
	public double getColMean(String col) {
		return getRows().mapToDouble(i -> this.getValue(col, i)).average().orElse(0.d);	
	}
	
	/**
	 * Sample standard deviation, dividing by count-1. Values 2 and 4 with mean 3 give sqrt(2/1) =
	 * 1.414. One row or zero spread gives 0, and no rows gives NaN.
	 */
	public double getColStd(String col, double mean) {
		double count = this.getNValid();
		double diff2 = getRows().mapToDouble(i -> this.getValue(col, i)).map(e -> e - mean).map(e -> e * e).sum();
		
		if (count > 1.0d && diff2 > 0.0d) {
			return Math.sqrt(diff2 / (count - 1));
		} else if (count > 0) {
			return 0.0d;
		} else {
			return Double.NaN;
		}
	}
	
	public double getColStd(String col) {
		double mean = this.getColMean(col);
		return getColStd(col, mean);
	}
	
	public double getColSum(String col) {
		return getRows().mapToDouble(i -> this.getValue(col, i)).sum();
	}
	
	public int getColSumInt(String col) {
		return getRows().map(i -> (int) Math.round(this.getValue(col, i))).sum();
	}
	
	public int getNValid() {
		if (this.getColumnIndex(RT_VALID) != -1) {
			return (int) IntStream.range(0, this.size())
					.filter(i -> "y".equals(this.getStringValue(RT_VALID, i)))
					.count();
		} else {
			return this.getCounter();
		}		
	}
	
	public boolean isValid(int row) {
		if(this.getColumnIndex(RT_VALID) != -1) {
			if("y".equals(this.getStringValue(RT_VALID, row))) {
				return true;
			} else {
				return false;
			}
		} else {
			return true;
		}		
	}
	
	public String getName() {
		return this.getLabel(this.size() - 1);
	}
	
	public double getLastValue(String col) {
		int row = this.size() - 1;
		return this.getValueAsDouble(this.getColumnIndex(col), row);
	}
	
	public void toggleValid(int idx) {
		String valid = this.getStringValue(RT_VALID, idx);
		this.setValue(RT_VALID, idx, "y".equals(valid) ? "n" : "y");
	}
	

}
