/*
 * Binds one playlist item to a row view and tracks whether the row is open and highlighted.
 * Binding shows a cached image from memory if there is one. Otherwise it shows a placeholder and
 * either asks the pane to fetch the image at the current size or, while the pane has no size yet,
 * reports the image's width once it is measured. Opening a row enlarges its image by a scale
 * resource, changes the background and moves the pane's shared buttons into it.
 */
package com.bralevio.wls_64746703.rc;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bralevio.rc.core.data.PlaylistItem;
import com.bralevio.rc.core.data.db.DatabaseHandler;
import com.bralevio.rc.core.data.db.ImagesHandler;
import com.bralevio.rc.core.server.ItemImage;
import com.bralevio.rc.core.ui.BitmapFetcher;
import com.bralevio.rc.core.ui.ImageViewNoRequestLayout;

public class PlaylistPaneItem {
	private PlaylistItem item;
    private PlaylistPane pane;
	private RelativeLayout layout;
	private ImageView image;
	private boolean open;
	private boolean highlight;
	private boolean hasOwnImage;
	private ImageButton collapseButton;
    private boolean gettingImage;
	
	public PlaylistPaneItem(PlaylistPane pane, PlaylistItem item, boolean highlight) {
	    this.pane = pane;
		this.item = item;
		this.highlight = highlight;
	}
	
	public RelativeLayout getLayout() {
		return layout;
	}
	
	public PlaylistItem getItem() {
		return item;
	}
	
	public boolean doesHaveOwnImage() {
		return hasOwnImage;
	}
	
	public void setContentView(View view, final PlaylistPane pane) {
		// A recycled view may be bound here. The last bound view becomes this item's layout, which
		// the adapter checks before setting images.
		this.layout = (RelativeLayout)view;
		image = (ImageView)view.findViewById(R.id.playlist_item_image);
		TextView title = ((TextView)view.findViewById(R.id.playlist_item_title));
		TextView description = ((TextView)view.findViewById(R.id.playlist_item_description));
		
		title.setText(item.getTitle());
		description.setText(item.getSubtitle());
		
		// The cache key combines the item's type, aux ID and frame key, using the same frame that
		// fetchImage passes.
		String imageName = ImagesHandler.getItemImageName(item.getType(), item.getAuxID(), BitmapFetcher.getImageKeyFromFrame(R.drawable.playlist_image_frame));
		ItemImage savedImage = DatabaseHandler.getImagesHandler().getItemImageFromMemory(imageName);
		if (savedImage != null) {
		    setImage(BitmapFetcher.decodeFrom(savedImage.getBytes(), null));
		} else {
            hasOwnImage = false;
            image.setImageResource(R.drawable.playlist_image_missing);
            
		    // The size is unknown until the image is measured. The pre-draw listener reports it
		    // once per binding, removes itself and returns true so drawing goes ahead.
		    if (pane.getOriginalPaneItemImageSize() == 0) {
		        // The flag is set on each binding and cleared by the first listener to run, so
		        // later listeners for this item do nothing.
		        gettingImage = true;
		        ViewTreeObserver vto = image.getViewTreeObserver(); 
		        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
		            public boolean onPreDraw() {
		                image.getViewTreeObserver().removeOnPreDrawListener(this);
		                if (gettingImage) {
		                    gettingImage = false;
		                    pane.setIfNeededOriginalPaneItemImageSize(image);
		                }
		                return true; 
		            } 
		        });
		    } else {
		        // Fetches at the open size even when the row is closed.
		        pane.fetchImage(this, getTargetImageSize(this.layout.getResources(), pane.getOriginalPaneItemImageSize(), true));
		    }
		}

		
		collapseButton = (ImageButton)view.findViewById(R.id.playlist_item_collapse_button);
		collapseButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View clickView) {
                pane.onPlaylistItemOpenChange(PlaylistPaneItem.this);
            }
        });
        
        // Tapping anywhere on the row acts the same as the collapse button.
        layout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View clickView) {
                collapseButton.performClick();
            }
        });		
		// Reapplies the stored open state to the newly bound view.
		setOpen(open);
	}
	
	/**
	 * Requires setContentView to have run, because it uses the bound views.
	 */
	public void setOpen(boolean open) {
		this.open = open;
		updateBG();
		
		collapseButton.setImageResource(open ? R.drawable.playlist_button_close : R.drawable.playlist_button_open);
        updateImageSize();
        updateButtons(open);
	}
	
	void updateButtons(boolean isOpened) {
        if (!isOpened) {
            pane.removeButtonsFromOpen(this);
        } else {
            pane.addButtonsTo(this);
        }
	}

    private void updateImageSize() {
        if (pane.getOriginalPaneItemImageSize() != 0) {
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)image.getLayoutParams();
            lp.width = lp.height = getTargetImageSize(this.layout.getResources(), pane.getOriginalPaneItemImageSize(), open);
            image.requestLayout();
        }
    }

    public static int getTargetImageSize(Resources resources, int originalSize, boolean open) {
        // Scales by a percentage: closed rows keep originalSize, and open rows use the scale
        // resource. For example, an original of 80 with a scale of 150 gives 80*150/100 = 120;
        // integer division truncates any fraction.
        return (originalSize * (open ? resources.getInteger(R.integer.playlist_item_image_large_scale) : 100)) / 100;
    }

    public int getImageSize() {
        return image.getWidth();
    }
	
	private void updateBG() {
		// Open takes precedence over highlight, and closed rows without highlight are black.
		if (open) {
			layout.setBackgroundResource(R.color.playlist_selected);
		} else if (highlight) {
			layout.setBackgroundResource(R.color.playlist_highlight);
		} else {
			layout.setBackgroundColor(Color.BLACK);
		}
	}
		
	public void setImage(Bitmap bitmap) {
		// A null bitmap is ignored, leaving the current image and hasOwnImage unchanged.
		if (bitmap != null) {
            if (image instanceof ImageViewNoRequestLayout) {
                ((ImageViewNoRequestLayout)image).setImageBitmapNoRequestLayout(bitmap);
            } else {
                image.setImageBitmap(bitmap);
            }
            
            hasOwnImage = true;
		}
	}
	
}
