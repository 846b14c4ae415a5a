/*
 * Computes per-islet size and volume measures from the ellipse fits in the shared ImageJ results
 * table, and bins equivalent diameters into a histogram. paramsEval(sliceNo) selects the rows of
 * one slice, copies their Major, Minor, Angle and Area values and passes them to evaluate.
 * evaluate fills the per-islet arrays, their sums and hDiam, then appends hDiam to histograms.
 * getSumHistogram pairs row i of outputRT with histograms.get(i), so those two lists must grow
 * together. Binning uses the lowLimit, binWidth and nBins fixed at construction.
 */
package ZalteTra;

import ij.IJ;
import ij.measure.Calibration;
import ij.measure.ResultsTable;
import ij.util.Tools;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.DoubleStream;
import java.util.stream.IntStream;

public class IsletParameters 
{   
    public List<int[]> histograms = new ArrayList<>();
    
    private int binWidth = Parameters.ricordiBinWidth;
    private int lowLimit = Parameters.ricordiOffset;
    private int nBins;
    /**
     * Volume of a sphere of radius 75 in calibrated units cubed. 4f/3 is a float division, so this
     * factor carries only float precision.
     */
    double VolumeSp150 = ((4f / 3) * Math.pow(75, 3) * Math.PI);    
    double[] areaEllip;
    double[] lAvg, volumeEllip, volumeEllip_uL;
    double[] aScale, bScale, areaMikro, eqRadius, eqDiameter;
    double[] volumeSph, volumeSph_uL, ieqPerRangeEll, ieqPerRangeSph;
    private int isletNo;
    ExtTable outputRT = new ExtTable(); 
    
    public int[] hDiam;
    public int[] hLAvg;    
    
    double sumVolumeEll, sumVolumeSph, sumAreaPixel, sumAreaEll;
    private double totIEQEll, totIEQSph;
    private Calibration cal;
    private double thrDiam;
    
    /**
     * A calibration unit of "pixel" only logs a warning, and the values are then used as they
     * stand.
     */
    public IsletParameters (Calibration cal, double thrDiam, int nBins) 
    {
        this.nBins = nBins;
        this.cal = cal;
        
        if (cal.getUnit().equals("pixel"))
            IJ.log("Image calibration not set!");

        this.thrDiam = thrDiam;
    }

    public void paramsEval(int sliceNo)
    {
        ResultsTable rt = ResultsTable.getResultsTable();
        int sliceIdx = rt.getColumnIndex("SliceNo");
        float[] slices = rt.getColumn(sliceIdx);
        // Slice numbers are stored as floats, so each one is rounded before the comparison. This
        // first pass only sizes the arrays that the second loop fills.
        int len = (int) IntStream.range(0, slices.length)
                .map(i -> Math.round(slices[i]))
                .filter(x -> x == sliceNo)
                .count();
         
        float[] aVec = new float[len];
        float[] bVec = new float[len];
        float[] angle = new float[len];
        float[] area = new float[len];
        
        int majorCol, minorCol, angleCol, areaCol;
        
        majorCol = rt.getColumnIndex("Major");
        minorCol = rt.getColumnIndex("Minor");
        angleCol = rt.getColumnIndex("Angle");
        areaCol = rt.getColumnIndex("Area");
        
        int row = 0;
        for(int i=0; i< slices.length; i++){        	
        	if(Math.round(slices[i]) == sliceNo) {
	            aVec[row] = (float) rt.getValueAsDouble(majorCol, i);
	            bVec[row] = (float) rt.getValueAsDouble(minorCol, i);
	            angle[row] = (float) rt.getValueAsDouble(angleCol, i);
	            area[row] = (float) rt.getValueAsDouble(areaCol, i);
	            row += 1;
        	}
        }
        
        evaluate(aVec, bVec, angle, area);
    }
    
    public ExtTable getOutputRT() {
    	return outputRT;
    }

    /**
     * Bins every Area in the results table regardless of slice, and overwrites hDiam without
     * adding it to histograms.
     */
    public void paramsEval() 
    {
    	ResultsTable rt = ResultsTable.getResultsTable();
    	float[] area = rt.getColumn(rt.getColumnIndex("Area"));

        hDiam = getHistogram(area, thrDiam);
    }

    /**
     * Equivalent diameter is the diameter of a circle with the same area. Only diameters above
     * thrDiam are counted, and any diameter past the last bin is placed in the last bin. For
     * example, with lowLimit 0 and binWidth 50, a diameter of 100 gives (100-0-1)/50 = 1, while
     * 100.5 rounds up to 101 and gives 2.
     */
    public static int[] getHistogram(int lowLimit, int binWidth, int nBins,
            double[] areaMikro, double thrDiam) {
        int[] h = new int[nBins];
        for(int i = 0; i<areaMikro.length; i++)
        {
        	double diam = Math.sqrt(areaMikro[i]/Math.PI)*2;
            if(diam > thrDiam)
            {
                int idx = Math.min((((int)Math.ceil(diam) - lowLimit) - 1)/binWidth, nBins-1);
                h[idx]++;               
            }
        }
        return h;
    }

    public int[] getHistogram(float[] area, double thrDiam)
    {
        return getHistogram(lowLimit, binWidth, nBins, Tools.toDouble(area), thrDiam);
    }

    public int[] getSumHistogram(){
        int [] hSum = new int[Parameters.ricordiNBins];

        for (int i = 0; i < outputRT.size(); i++){
            // Row i's flag decides whether histograms.get(i) is added.
            if ("y".equals(outputRT.getStringValue(ExtTable.RT_VALID, i))){
                int [] h = histograms.get(i);
                for (int idx = 0; idx < h.length; idx++){
                    hSum[idx] += h[idx];
                }
            }
        }

        return hSum;
    }

    private void evaluate(float[] aVec, float[] bVec, float[] angle,
            float[] area) {
        
        isletNo = area.length;
        areaEllip = new double[isletNo];
        volumeEllip = new double[isletNo];
        volumeEllip_uL = new double[isletNo];
        
        lAvg = new double[isletNo];
        
        aScale = new double[isletNo]; 
        bScale = new double[isletNo];
        areaMikro = new double[isletNo];
        eqRadius = new double[isletNo];
        eqDiameter = new double[isletNo];
        
        volumeSph = new double[isletNo];
        
        volumeSph_uL = new double[isletNo];
        
        for (int i=0; i<area.length; i++)
        {
            double a = aVec[i];
            double b = bVec[i];            
            
            areaEllip[i] = ((a/2)*(b/2))*(Math.PI);            
            lAvg[i] = (a+b)/2;            
            // Prolate ellipsoid with major axis a, whose two other semi-axes are both b/2.
            volumeEllip[i] = (4f/3)*(a/2)*(b/2)*(b/2)*(Math.PI);
            // Each length is divided by 1000 before cubing, so this equals volumeEllip scaled by
            // 1e-9.
            volumeEllip_uL[i] = (4f/3)*Math.pow(1.0/1000, 3)*(a/2)*(b/2)*(b/2)*(Math.PI);
            
            aScale[i] = a;
            bScale[i] = b;
            areaMikro[i] = area[i];
            eqRadius[i] = Math.sqrt(areaMikro[i] / Math.PI);
            eqDiameter[i] = eqRadius[i]*2;
            volumeSph[i] = (4f/3)*(Math.PI)*Math.pow(eqRadius[i], 3);
            volumeSph_uL[i] = (4f/3)*(Math.PI)*Math.pow(eqRadius[i]/1000, 3);
        }
        
        sumVolumeEll = DoubleStream.of(volumeEllip_uL).sum();
        sumVolumeSph = DoubleStream.of(volumeSph_uL).sum();
        sumAreaPixel = DoubleStream.of(areaMikro).sum();
        sumAreaEll = DoubleStream.of(areaEllip).sum();
        
        // Each evaluate call appends one histogram, so histograms grows by one per evaluated
        // slice.
        hDiam = getHistogram(area, thrDiam); 
        histograms.add(hDiam);

        double[] ieqConvFact = {0, 0.167, 0.648, 1.685, 3.5, 6.315, 10.352, 15.833, 23, 32, 43, 57,
                73, 92, 113};

        DoubleStream ieqPerRange = IntStream.range(0, hDiam.length).mapToDouble(i -> hDiam[i]*ieqConvFact[i]);

        double ieqTotal = ieqPerRange.sum();            
    }
}
