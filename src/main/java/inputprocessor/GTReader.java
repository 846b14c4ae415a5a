package inputprocessor;

import ZalteTra.Parameters;
import ZalteTra.StrDefs;

import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.Roi;

import imgreader.DataAccess;
import imgreader.FileImgReader;
import imgreader.Reader;

import java.awt.Rectangle;
import java.io.File;

/**
 * A class for reading the ground truth images.
 *
 */
public class GTReader {

    private Reader gtReader;
    private ImagePlus gtResized = new ImagePlus();
    private ImageStack stack;
    private ImagePlus gtImage;
    Roi processingArea = null;
    private StackUtils sUtils;
    private boolean resize = false;


    private int crop = 0;

    private int wr;
    private int hr;


    /**
     * @param access    {@link DataAccess} object
     * @param resize    automatic image resizing based on image size on start
     */
    public GTReader(DataAccess access, boolean resize) {
        this(access.getPath(), access.getPattern(), access.getExtensions(), resize);
    }

    /**
     *
     * @param path      path to the root of the data directory
     * @param pattern   file patterns
     * @param extensions    image extensions
     * @param resize        automatic image resizing based on image size on start
     */
    public GTReader(String path, String pattern, String[] extensions,
                    boolean resize) {

        gtResized.setTitle(new File(path).getName());

        this.resize = resize;

        gtReader = new FileImgReader.Builder(path, pattern, extensions)
                      .build();
    }

    /**
     * Reader for ground truth.
     *
     * @param path      path to the root of the data directory
     * @param pattern   file patterns
     * @param extensions    image extensions
     */
    public GTReader(String path, String pattern, String[] extensions) {
        this(path, pattern, extensions, false);
    }

    /**
     * @param path      path to the root of the data directory
     * @param pattern   file patterns
     */
    public GTReader(String path, String pattern) {
        this(path, pattern, null, false);
    }

    /**
     * @param access    {@link DataAccess} object
     */
    public GTReader(DataAccess access) {
        this(access, false);
    }

    public GTReader setCrop(int crop) {
        gtReader.setCrop(crop);
        this.crop = crop;
        return this;
    }

    public ImagePlus getGT() throws IllegalStateException {

        gtImage = gtReader.getImage();
        gtReader.reset();

        if (gtImage != null) {

            if (resize)
                processingArea = ResizeUtils.getSubsamplingRoi(gtImage,
                    Parameters.subsampling);

            Rectangle bounds = ResizeUtils.getDims(gtImage, resize);
            wr = bounds.width;
            hr = bounds.height;

            sUtils = new StackUtils(processingArea, resize, wr, hr);

        }

        stack = new ImageStack(wr, hr);

        while ((gtImage = gtReader.getImage()) != null)  {

            if (gtImage.getType() != ImagePlus.GRAY8)
                throw new IllegalArgumentException(
                        StrDefs.RGB_GT_WARN1 + gtImage.getTitle() +
                        StrDefs.RGB_GT_WARN2);

            // resize if necessary
            if (resize) {
                gtImage.setProcessor(sUtils.resize(gtImage));
            }

            stack.addSlice(gtImage.getTitle(), gtImage.getProcessor());
            gtResized.setStack(stack);
        }
        return gtResized;
    }

}
