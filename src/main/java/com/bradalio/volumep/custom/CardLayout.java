/*
 * Builds a settings card from XML attributes: an image with a tint, a title, a description and
 * optional parts (an on/off label, a list, and two radio groups for position and style). The
 * optional parts are shown or hidden from boolean attributes. The expand arrow slides the section
 * under the title open or closed and rotates to match. The list and the radio buttons are exposed
 * through getters so an activity can attach adapters and listeners.
 */
package com.bradalio.volumep.custom;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bradalio.volumep.DimensionConverter;
import com.bradalio.volumep.R;

public class CardLayout extends RelativeLayout {

    final String VOLUME_PREFERENCES = "VolumePPreference";

    ImageView cardImage;
    ImageView expand;
    RecyclerView listView;
    RadioButton centerLeft;
    RadioButton centerRight;
    RadioButton defaultStyle;
    RadioButton developerPreviewStyle;
    RadioGroup radioGroupStyle;
    RadioGroup radioGroupPosition;
    TextView title;
    TextView description;
    TextView onOff;
    TypedArray typedArray;
    SharedPreferences preferences;
    LinearLayout descriptionAndRest;
    /**
     * Created in init on the thread that inflates the view. It runs the delayed visibility changes
     * in descriptionView.
     */
    Handler handler;

    String titleString;
    String descriptionString;
    int image;
    int cardImageColor;
    boolean onOffBoolean;
    boolean listBoolean;
    boolean radioStyleBoolean;
    boolean radioPositionBoolean;

    /**
     * Only the two XML constructors call init and readAttr, so a card made with this one has no
     * inflated children and every view field stays null.
     */
    public CardLayout(Context context) {
        super(context);
    }

    public CardLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // init must run first: readAttr writes into the views that init looks up.
        init();
        readAttr(context, attrs);
    }

    public CardLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
        readAttr(context, attrs);
    }

    private void init() {
        preferences = getContext().getSharedPreferences(
                VOLUME_PREFERENCES,
                Context.MODE_PRIVATE
        );

        // Inflating with this as the root attaches the card_layout children directly to this view,
        // and the findViewById calls below rely on that.
        LayoutInflater.from(getContext()).inflate(R.layout.card_layout, this);
        cardImage = findViewById(R.id.card_image);
        expand = findViewById(R.id.expand);
        descriptionAndRest = findViewById(R.id.description_rest);

        // The section under the title starts shifted up by 68dp, converted with the screen's
        // display metrics and truncated to an int. descriptionView slides between this offset and
        // zero.
        int descriptionTranslation = (int) DimensionConverter.stringToDimension("68dp", getResources().getDisplayMetrics());
        descriptionAndRest.setTranslationY(-descriptionTranslation);

        expand.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                descriptionView();
            }
        });
        title = findViewById(R.id.title);
        description = findViewById(R.id.description);
        onOff = findViewById(R.id.on_off);
        listView = findViewById(R.id.listview);
        radioGroupPosition = findViewById(R.id.radio_position);
        centerLeft = findViewById(R.id.centerLeft);
        centerRight = findViewById(R.id.centerRight);
        radioGroupStyle = findViewById(R.id.radio_style);
        defaultStyle = findViewById(R.id.default_style);
        developerPreviewStyle = findViewById(R.id.developer_preview_style);
        // The no-argument Handler binds to the looper of the current thread, which is the one
        // inflating the layout.
        handler = new Handler();

    }

    private void readAttr(Context context, AttributeSet attrs) {
        // All attributes are copied into fields before recycle(), because the TypedArray must not
        // be read after it is recycled.
        typedArray = context.obtainStyledAttributes(attrs, R.styleable.CardLayout);

        // When the attribute is absent the tint is the accent colour.
        cardImageColor = typedArray.getColor(R.styleable.CardLayout_cardImageColor, getResources().getColor(R.color.colorAccent));
        // The default is 0, and that id is passed straight to getDrawable below, so layouts using
        // this card need to supply the image attribute.
        image = typedArray.getResourceId(R.styleable.CardLayout_image, 0);
        titleString = typedArray.getString(R.styleable.CardLayout_title);
        descriptionString = typedArray.getString(R.styleable.CardLayout_description);
        onOffBoolean = typedArray.getBoolean(R.styleable.CardLayout_on_off_boolean,false);
        listBoolean = typedArray.getBoolean(R.styleable.CardLayout_listBoolean,false);
        radioPositionBoolean = typedArray.getBoolean(R.styleable.CardLayout_radioPositionBoolean,false);
        radioStyleBoolean = typedArray.getBoolean(R.styleable.CardLayout_radioStyleBoolean,false);
        typedArray.recycle();

        cardImage.setBackgroundTintList(ColorStateList.valueOf(cardImageColor));
        cardImage.setImageDrawable(getResources().getDrawable(image));
        title.setText(titleString);
        description.setText(descriptionString);
        if (onOffBoolean) {
            onOff.setVisibility(VISIBLE);
        }else {
            onOff.setVisibility(GONE);
        }

        // A card with a list opens expanded: the arrow is already turned 90 degrees and the offset
        // is cleared, so the first tap on the arrow collapses it. Without a list only the list is
        // hidden, and the section keeps its collapsed offset.
        if (listBoolean) {
            expand.setRotation(90);
            descriptionAndRest.setTranslationY(0);
            listView.setVisibility(VISIBLE);
            descriptionAndRest.setVisibility(VISIBLE);
        }else {
            listView.setVisibility(GONE);
        }

        if (radioPositionBoolean) {
            radioGroupPosition.setVisibility(VISIBLE);
        }else {
            radioGroupPosition.setVisibility(GONE);
        }
        if (radioStyleBoolean) {
            radioGroupStyle.setVisibility(VISIBLE);
        }else {
            radioGroupStyle.setVisibility(GONE);
        }
    }

    /**
     * Changes only the label text. It neither reads nor writes preferences and does not change
     * whether the label is visible.
     */
    public void setOn(boolean b) {
        if (b) {
            onOff.setText(getResources().getString(R.string.on));
        }else {
            onOff.setText(getResources().getString(R.string.off));
        }
    }

    /**
     * The open or closed state is read from the section's visibility. That visibility only changes
     * when the delayed runnable runs, so a second tap inside that delay repeats the same
     * direction.
     */
    public void descriptionView() {
        if (descriptionAndRest.getVisibility() == VISIBLE) {
            // Collapsing slides the section up by the same 68dp offset over 400 ms and hides it
            // after 200 ms, halfway through the slide.
            descriptionAndRest.animate().translationY(-(int)DimensionConverter.stringToDimension("68dp", getResources().getDisplayMetrics())).setDuration(400);
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    descriptionAndRest.setVisibility(GONE);
                }
            };
            handler.postDelayed(runnable,200);
            expand.animate().rotation(0f);
        }else {
            // Expanding starts the slide back to zero while the section may still be GONE. It
            // becomes visible after 250 ms and finishes sliding in.
            descriptionAndRest.animate().translationY(0).setDuration(400);
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    descriptionAndRest.setVisibility(VISIBLE);
                }
            };
            handler.postDelayed(runnable, 250);
            expand.animate().rotation(90);
        }
    }

    public void setCardImageDrawable(Drawable drawable) {
        cardImage.setImageDrawable(drawable);
    }


    /**
     * The getters below return the inflated children, so callers can set an adapter, layout
     * manager or check listener on them.
     */
    public RecyclerView getListView() {
        return listView;
    }

    public RadioButton getCenterLeft() {
        return centerLeft;
    }

    public RadioButton getCenterRight() {
        return centerRight;
    }

    public RadioButton getDefaultStyle() {
        return defaultStyle;
    }

    public RadioButton getDeveloperPreviewStyle() {
        return developerPreviewStyle;
    }
}
