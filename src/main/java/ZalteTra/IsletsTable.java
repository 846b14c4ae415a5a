/*
 * A results table of per-islet measurements that derives extra columns lazily from Area, Major and
 * Minor. Diameter and bin columns are filled for all rows the first time a histogram or validity
 * query runs. Volume and IEQ columns are filled by getColSum, or by getValue when a volume column
 * is read. An islet counts when its diameter exceeds thrDiam, which defaults to 0.
 */
package ZalteTra;

import ij.measure.ResultsTable;
import ij.plugin.filter.Analyzer;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

public class IsletsTable extends ResultsTable {

	public static String IEQ_SPHERE = "IEQSph";
	public static String IEQ_PROLATE = "IEQEll";
	public static String VOL_SPHERE = "Volume Spherical";
	public static String VOL_PROLATE = "Volume Elliptical";
	public static String VOL_SPHERE_nl = "Vol. Spherical nl";
	public static String VOL_PROLATE_nl = "Vol. Elliptical nl";
	private List<String> volLabels = Arrays.asList(IEQ_SPHERE, IEQ_PROLATE,
			VOL_SPHERE, VOL_PROLATE, VOL_SPHERE_nl, VOL_PROLATE_nl);
	private double thrDiam = 0.0;
	private int nBins = Parameters.ricordiNBins;
	private int offset = Parameters.ricordiOffset;
	private int binWidth = Parameters.ricordiBinWidth;
	/**
	 * Volume of a sphere of diameter 150. The IEQ columns store each volume divided by this value.
	 */
	private final double volSp150 = ((4f / 3) * Math.pow(75, 3) * Math.PI);
	
    public IsletsTable(){
        // Registers this table with the ImageJ Analyzer, so that later measurements are written
        // into it.
        Analyzer.setResultsTable(this);
    }
	
	public void setThreshold(double thrDiam) {
		this.thrDiam = thrDiam;
	}
	
	private boolean headExist(String str) {
		return Arrays.asList(this.getHeadings()).contains(str);
	}
	
	/**
	 * Diameter of the circle with the row's area, cached in Diam when that column is missing or
	 * not positive. For example, Area 100π gives 2·sqrt(100) = 20.
	 */
	public double getDiam(int row) {
		if(!headExist("Diam") || !(this.getValue("Diam", row) > 0.0d)) {
			double diam = Math.sqrt(this.getValue("Area", row) / Math.PI) * 2;
			this.setValue("Diam", row, diam);
		}
		return this.getValue("Diam", row);
	}
	
	public Stream<Boolean> getValidIslets() {
		evalBins();
		IntStream rows = IntStream.range(0, this.size());
		return getValidIslets(rows);		
	}
	
	public Stream<Boolean> getValidIslets(GT key) {
		evalBins();
		IntStream rows = IntStream.range(0, this.size())
							.filter(row -> key.name().equals(this.getStringValue(
									GT.class.getSimpleName(), row)));
		return getValidIslets(rows);
	}
	
	private Stream<Boolean> getValidIslets(IntStream rows) {
		return rows.mapToObj(row -> this.getDiam(row) > thrDiam);		
	}
	
	private void evalVolParameters(int row) {
		double a = this.getValue("Major", row);
		double b = this.getValue("Minor", row);
		double area = this.getValue("Area", row);

        // Ellipsoid
        double volEll = (4f/3)*(a/2)*(b/2)*(b/2)*(Math.PI);
        this.setValue(VOL_PROLATE, row, volEll);
        this.setValue(VOL_PROLATE_nl, row, volEll * 1e-6);
        this.setValue(IEQ_PROLATE, row, volEll / volSp150);
        
        // Convert to sphere
        double eqRadius = Math.sqrt(area / Math.PI);
        double volSph = (4f / 3) * Math.PI * Math.pow(eqRadius, 3d);
        this.setValue(VOL_SPHERE, row, volSph);
        this.setValue(VOL_SPHERE_nl, row, volSph * 1e-6);
        this.setValue(IEQ_SPHERE, row, volSph / volSp150);
	}
	
	public void setValid() {
		setValidity(1);
	}
	
	public void setInvalid() {
		setValidity(0);
	}
	
	private void setValidity(int val) {
		IntStream.range(0, this.size()).forEach(
				row -> this.setValue("Valid", row, val));
	}
	
	private void evalBins() {
			// Runs only while no Diam column exists, so Diam and Bin are computed in one pass over
			// the whole table.
			if(!Arrays.asList(this.getHeadings()).contains("Diam")) {
				IntStream.range(0, this.size()).forEachOrdered(row -> {
					this.setValue("Diam", row, this.getDiam(row));
					this.setValue("Bin", row, getBin(this.getValue("Diam", row)));
				});
			}
	}
	
	public IntStream getHistogram() {
		//Creates histogram of valid points from an IsletsTable.
		//Returns the counts per bin of the Ricordi system.		
		evalBins();
				
		// Counts above-threshold rows per Bin value. Bins with no rows are filled with 0, so the
		// stream has ricBins.size() entries.
		Map<Integer, Long> h =  IntStream.range(0, this.size())
				.filter(row -> this.getValue("Diam", row) > thrDiam)
				.mapToObj(row -> (int)this.getValue("Bin", row))
				.collect(Collectors.groupingBy(Function.identity(), Collectors.counting()));
		
		return IntStream.range(0, Parameters.ricBins.size()).map(e -> {
			Long x  = h.get(e);
			return x != null ? x.intValue() : 0; 
		});					
	}
	
	private void evalVolParameters() {
		evalBins();		
		IntStream.range(0, this.size()).forEach(row -> this.evalVolParameters(row));		
	}

	public double getColSum(String col) {
		// Volume columns are computed for every row only when they are absent. All rows are
		// summed, with no validity filter.
		if(!headExist(col) && volLabels.contains(col)) {
			evalVolParameters();
		}
		return IntStream.range(0, this.size()).mapToDouble(i -> this.getValue(col, i)).sum();
	}
	
	@Override
	public double getValue(String column, int row) {
		// A volume column that is missing, or 0 for this row, is computed for the row before it is
		// read, so reading it triggers the computation.
		if(volLabels.contains(column)) {
			if (!Arrays.asList(this.getHeadings()).contains(column)
					|| super.getValue(column, row) == 0d) {
				if("Diam".equals(column)) {
					evalBins();
				}				
				evalVolParameters(row);
			}
		}
		return super.getValue(column, row);
	}
	
	public int getNIslets() {
		return (int) getValidIslets().filter(valid -> valid).count();
	}
	
	private int getBin(double diam) {
		// Integer division truncates toward zero, and the index is capped at the last bin.
		return Math.min(((int)Math.ceil(diam) - offset - 1) / binWidth , nBins - 1);
	}
}
