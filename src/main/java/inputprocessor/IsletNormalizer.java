package inputprocessor;

import corrector.bgcorrector.SvihlikCorrector;
import corrector.colorcorrector.ColorCorrector;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.process.ColorProcessor;

import java.io.File;
import java.nio.file.Paths;

import org.apache.commons.io.FilenameUtils;

import util.RGB2Img;

/**
 * Corrects the background and the colour of RGB images before classification.
 */
public class IsletNormalizer {

    private final SvihlikCorrector bgCorrector;
    private final ColorCorrector colorCorrector;
    private String savePath = null;

    public IsletNormalizer(SvihlikCorrector bgCorrector, ColorCorrector colorCorrector) {
        this.bgCorrector = bgCorrector;
        this.colorCorrector = colorCorrector;
    }

    /** @param dir folder under which the normalized images are saved, in "normalized" */
    public void setSavePath(String dir) {
        savePath = Paths.get(dir, "normalized").toString();
    }

    /** @return 3 float slices R, G, B (0-255) of the corrected image, titled as the image */
    public ImagePlus getNormalized(ImagePlus img) {
        ColorProcessor cp = (ColorProcessor) img.getProcessor();
        ImageStack stack = new ImageStack(cp.getWidth(), cp.getHeight());
        String[] names = { "R", "G", "B" };
        for (int c = 0; c < 3; c++)
            stack.addSlice(names[c], bgCorrector.correct(cp.getChannel(c + 1, null).convertToFloatProcessor()));
        colorCorrector.correct(stack);
        ImagePlus normalized = new ImagePlus(img.getTitle(), stack);

        if (savePath != null) {
            new File(savePath).mkdirs();
            String fn = FilenameUtils.getBaseName(img.getTitle()) + ".png";
            IJ.saveAs(new ImagePlus(fn, RGB2Img.stack2color(stack)), "png", Paths.get(savePath, fn).toString());
        }
        return normalized;
    }
}
