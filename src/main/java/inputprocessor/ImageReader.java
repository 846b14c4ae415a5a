package inputprocessor;

import ZalteTra.IsletPlus;

import ij.ImagePlus;
import ij.ImageStack;

import imgreader.DataAccess;
import imgreader.FileImgReader;
import imgreader.PatternList;
import imgreader.Reader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FilenameUtils;

/**
 * Reads the images of a folder into one stack, leaving out the files whose
 * names contain an excluded pattern (such as the GT pattern).
 */
public class ImageReader {

    private final Reader reader;
    private final PatternList patternEx;
    private final String[] gtLabels;
    private final String title;

    /**
     * @param access    folder, pattern and extensions of the images
     * @param patternEx patterns of files that are no input images
     * @param gtLabels  slice labels of the GT; the images are stacked in their order
     * @param crop      border [px] cut from each side
     */
    public ImageReader(DataAccess access, PatternList patternEx, String[] gtLabels, int crop) {
        reader = new FileImgReader.Builder(access.getPath(), access.getPattern(), access.getExtensions()).build();
        reader.setCrop(crop);
        this.patternEx = patternEx;
        this.gtLabels = gtLabels;
        this.title = new File(access.getPath()).getName();
    }

    public ImageReader(DataAccess access, PatternList patternEx, int crop) {
        this(access, patternEx, null, crop);
    }

    private boolean excluded(String name) {
        String lower = name.toLowerCase();
        return patternEx.stream().anyMatch(p -> !p.isEmpty() && lower.contains(p));
    }

    /** @return the image whose base name is the longest start of the GT label's base name */
    private ImagePlus imageOf(String gtLabel, List<ImagePlus> images) {
        String gtBase = FilenameUtils.getBaseName(gtLabel);
        ImagePlus found = null;
        for (ImagePlus img : images) {
            String base = FilenameUtils.getBaseName(img.getTitle());
            if (gtBase.startsWith(base) && (found == null || base.length() > FilenameUtils.getBaseName(found.getTitle()).length()))
                found = img;
        }
        if (found == null)
            throw new IllegalArgumentException("No image for the ground truth " + gtLabel);
        return found;
    }

    /**
     * @return the stack of the images (slice labels = file names), or of the
     *         images of the GT labels in their order
     * @throws IllegalStateException when no image is found
     */
    public IsletPlus getImg() {
        List<ImagePlus> images = new ArrayList<>();
        ImagePlus img;
        reader.reset();
        while ((img = reader.getImage()) != null)
            if (!excluded(img.getTitle()))
                images.add(img);
        if (images.isEmpty())
            throw new IllegalStateException("No images found");

        List<ImagePlus> ordered = new ArrayList<>();
        if (gtLabels == null)
            ordered = images;
        else
            for (String label : gtLabels)
                if (label != null)
                    ordered.add(imageOf(label, images));

        ImageStack stack = new ImageStack(ordered.get(0).getWidth(), ordered.get(0).getHeight());
        for (ImagePlus image : ordered)
            stack.addSlice(image.getTitle(), image.getProcessor());
        return new IsletPlus(title, stack);
    }
}
