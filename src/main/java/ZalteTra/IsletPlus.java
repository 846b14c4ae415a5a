/*
 * Wraps an image stack with a per-slice validity flag and mouse handlers for reviewing islet
 * contours. setStack rebuilds the flag list whenever the stack is set, including when the
 * superclass constructor sets it, with one true entry per slice. A left click with the hand or
 * rectangle tool shows or hides the overlay. A right click flips the current slice's flag,
 * recolours its contours and reports the slice to the attached AVProcessor.
 */
package ZalteTra;

import ij.ImagePlus;
import ij.ImageStack;
import ij.gui.ImageCanvas;
import ij.gui.Roi;
import ij.gui.Toolbar;
import ij.measure.ResultsTable;

import inputprocessor.AVProcessor;

import java.awt.Color;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class IsletPlus extends ImagePlus {

	// no initializer: it would run after ImagePlus's constructor has called setStack
	private List<Boolean> valid;
	
	private List<int[]> hist;
	private ResultsTable isletParamsRT;	
	private List<Integer> sliceRoiMap;
	private AVProcessor proc;
	
	public IsletPlus() {};
	
	public IsletPlus(ImagePlus img) {
		super(img.getTitle(), img.getStack());
	}

	public IsletPlus(String name, ImageStack stack) {
		super(name, stack);
	}
	
	public MouseAdapter mouseSwitchContours = new MouseAdapter() {
		public void mouseClicked(MouseEvent e) {
		 	// Check if the left mouse button was clicked and the current tool is hand or rectangle
			if ((Toolbar.getToolId() == Toolbar.HAND || 
				 Toolbar.getToolId() == Toolbar.RECTANGLE) && 
				e.getButton() == MouseEvent.BUTTON1) {
				IsletPlus.this.setHideOverlay(!IsletPlus.this.getHideOverlay());
			}
		}
	};
	
	public MouseAdapter mouseToggleValid = new MouseAdapter() {
		public void mouseClicked(MouseEvent e) {
		    // Check if the right mouse button was clicked and the current tool is hand or rectangle
			if ((Toolbar.getToolId() == Toolbar.HAND || 
				 Toolbar.getToolId() == Toolbar.RECTANGLE) && 
				e.getButton() == MouseEvent.BUTTON3) {
						
				// getCurrentSlice is 1-based while the validity list is 0-based, which is why
				// overlay roi positions are compared with slice + 1 below.
				int slice = IsletPlus.this.getCurrentSlice() - 1;

				// The overlay is shown so that the colour change is visible.
				IsletPlus.this.setHideOverlay(false);
	            
	            boolean sliceValid = !IsletPlus.this.getValid(slice);
	            IsletPlus.this.setValid(slice, sliceValid);

	            for( Roi roi : IsletPlus.this.getOverlay().toArray()) {
	                if (roi.getPosition() == slice + 1) {
	                    roi.setStrokeColor(sliceValid ? Color.GREEN : Color.BLACK);
	                }
	            }

	            IsletPlus.this.updateAndDraw();
	            // setAVProcessor must have been called before a right click reaches this point.
	            IsletPlus.this.proc.handleImageToggle(slice);
			}
		}
	};
	
	public void setAVProcessor(AVProcessor proc) {
		this.proc = proc;
	}
	
	public boolean getValid(int i) {
		return valid.get(i);
	}
	
	public void setValid(int i, boolean value) {
		valid.set(i, value);
	}
	
	public void setValid(List<Boolean> valid) {
		this.valid = valid;
	}
	
	@Override
	public void setStack(String name, ImageStack stack){
		super.setStack(name, stack);
		// Create the corresponding validity list
		valid = new ArrayList<>();		
		for(int i=0; i < stack.getSize(); i++ ) {
			valid.add(true);
		}
	}
	
	/**
	 * Does nothing until the image has a canvas. The popup menu is disabled so that right clicks
	 * reach the listeners, and an adapter that is already registered is not added a second time.
	 */
	public void addClickListener(MouseAdapter mouseAdapter) {
		ImageCanvas canvas = this.getCanvas();
		if (canvas != null) {			
			canvas.disablePopupMenu(true);
			MouseListener[] listeners = canvas.getMouseListeners();
			if (!Arrays.asList(listeners).contains(mouseAdapter)) {
				canvas.addMouseListener(mouseAdapter);				
			}
		}
	}
	
}
