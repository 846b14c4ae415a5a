package imgreader;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.process.ImageProcessor;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.io.FilenameUtils;

import valnoren.JPreferencesStorage;

/**
 * Reads the image files of a folder whose names match a pattern, in name order.
 * Each file is one image; unless read by image, the whole folder is given as
 * one stack.
 */
public class FileImgReader implements Reader {

    private final List<File> files;
    private final boolean byImage;
    private int next = 0;
    private int crop = 0;

    private FileImgReader(Builder builder) {
        List<String> ext = builder.extensions == null ? null : Arrays.asList(builder.extensions);
        files = Arrays.stream(new JPreferencesStorage().getDirList(builder.pattern, builder.path))
                .filter(f -> ext == null || ext.contains(FilenameUtils.getExtension(f.getName()).toLowerCase()))
                .collect(Collectors.toList());
        byImage = builder.byImage;
    }

    private ImagePlus open(File file) {
        ImagePlus img = IJ.openImage(file.getPath());
        if (img == null || crop <= 0)
            return img;
        ImageProcessor ip = img.getProcessor();
        ip.setRoi(crop, crop, ip.getWidth() - 2 * crop, ip.getHeight() - 2 * crop);
        return new ImagePlus(img.getTitle(), ip.crop());
    }

    @Override
    public ImagePlus getImage() {
        ImagePlus img = null;
        if (byImage) {
            while (img == null && next < files.size())
                img = open(files.get(next++));
            return img;
        }
        ImageStack stack = null;
        for (; next < files.size(); next++) {
            if ((img = open(files.get(next))) == null)
                continue;
            if (stack == null)
                stack = new ImageStack(img.getWidth(), img.getHeight());
            stack.addSlice(img.getTitle(), img.getProcessor());
        }
        return stack == null ? null : new ImagePlus(new File(files.get(0).getParent()).getName(), stack);
    }

    @Override
    public void reset() {
        next = 0;
    }

    @Override
    public void setCrop(int crop) {
        this.crop = crop;
    }

    public static class Builder {
        private final String path;
        private final String pattern;
        private final String[] extensions;
        private boolean byImage = false;

        /**
         * @param path       folder of the images
         * @param pattern    part of the file names (a regular expression)
         * @param extensions image extensions to read; null takes all
         */
        public Builder(String path, String pattern, String[] extensions) {
            this.path = path;
            this.pattern = pattern;
            this.extensions = extensions;
        }

        /** @param byImage true gives one image per file, false one stack of all */
        public Builder getByImage(boolean byImage) {
            this.byImage = byImage;
            return this;
        }

        public FileImgReader build() {
            return new FileImgReader(this);
        }
    }
}
