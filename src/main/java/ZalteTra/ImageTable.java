/*
 * Summarises many per-image islet tables into a table with one row per image, holding totals,
 * per-bin counts and the islet number. Each added IsletsTable is kept in a list whose index
 * matches its row. Histograms are therefore recomputed from the stored table on request, and
 * summed over the rows still marked valid. Per-bin mean and standard deviation come from the
 * inherited valid-row statistics.
 */
package ZalteTra;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

public class ImageTable extends ExtTable {
	
	public static String VOL_PROLATE_TOT = "totVolEll";
	public static String IEQ_SPHERE_TOT = "totIEQSph";
	public static String IEQ_PROLATE_TOT = "totIEQEll";
	public static String RT_ISLET_NO = "Islet No";
	
	private List<IsletsTable> tables = new ArrayList<>();
	
	/**
	 * A table with no islet above the diameter threshold adds neither a row nor a list entry,
	 * which keeps row i tied to tables.get(i).
	 */
	public void addTable(IsletsTable rt) {
		if(rt.getNIslets() > 0) {
			
			tables.add(rt);
			this.incrementCounter();
			this.addLabel(rt.getLabel(rt.size() - 1));
			this.addValue(ImageTable.VOL_PROLATE_TOT, rt.getColSum(IsletsTable.VOL_PROLATE_nl));
			this.addValue(ImageTable.IEQ_PROLATE_TOT, rt.getColSum(IsletsTable.IEQ_PROLATE));
			this.addValue(ImageTable.IEQ_SPHERE_TOT, rt.getColSum(IsletsTable.IEQ_SPHERE));
			List<Integer> h = rt.getHistogram().boxed().collect(Collectors.toList());		
			// Adds one column per bin, named by Parameters.ricBins in the same order as the
			// histogram entries.
			IntStream.range(0, h.size()).forEach(e -> this.addValue(Parameters.ricBins.get(e), h.get(e)));
			this.addValue(ImageTable.RT_ISLET_NO, rt.getNIslets());
			this.addValue(ExtTable.RT_VALID, "y");
		}
		
	}
	
	public List<Double> getRicordiMean() {
		return Parameters.ricBins.stream()
				.map(bin -> this.getColMean(bin))
				.collect(Collectors.toList());
	}
	
	/**
	 * mean must be indexed like ricBins, as returned by getRicordiMean.
	 */
	public List<Double> getRicordiStd(List<Double> mean) {
		return IntStream.range(0, Parameters.ricBins.size())
				.mapToDouble(i -> getColStd(Parameters.ricBins.get(i), mean.get(i))).boxed()
				.collect(Collectors.toCollection(ArrayList<Double>::new));
	}

	public IntStream getHistogram(int row) {
		if (row >= this.size())
			throw new IllegalArgumentException(String.format("Row number too high: %d", row));
		return tables.get(row).getHistogram();
	}
	
	public IntStream getHistogram() {
		return getHistogram(this.size() - 1);
	}
	
	private IntStream addHistograms(IntStream h1, IntStream h2) {
		int[] l1 = h1.toArray();
		int[] l2 = h2.toArray();
		int[] sum = new int[l1.length];
		Arrays.setAll(sum, i -> l1[i] + l2[i]);
		return IntStream.of(sum);
	}
	
	/**
	 * Starts from an all-zero array of ricordiNBins counts and adds each valid row's histogram
	 * element by element. addHistograms takes its result length from its first argument.
	 */
	public IntStream getSumHistogram() {
		return IntStream.range(0, this.size())
				.filter(e -> this.isValid(e))
				.mapToObj(e -> tables.get(e).getHistogram())
				// Sums the histograms
				.reduce(
						Arrays.stream(new int[Parameters.ricordiNBins]),
						(h1, h2) -> addHistograms(h1, h2));
	}
	
	public int getNIslets() {
		return getHistogram(this.size() - 1).sum();
	}
	
	public int getNIslets(int row) {
		return getHistogram(row).sum();
	}

}
