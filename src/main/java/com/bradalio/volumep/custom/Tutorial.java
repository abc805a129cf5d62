/*
 * A reusable tutorial card that inflates the tutorial layout into itself in every constructor. It
 * exposes a setter for the card's text and getters for its three buttons, so the hosting screen
 * supplies the wording and attaches its own click handling.
 */
package com.bradalio.volumep.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.bradalio.volumep.R;

public class Tutorial extends RelativeLayout {

    CardView card;
    TextView cardText;
    Button cardPermissions;
    Button cardAccessibility;
    Button cardChanges;

    public Tutorial(Context context) {
        super(context);
        init();
    }

    public Tutorial(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public Tutorial(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Passing this as the root attaches the inflated children to this view, which the lookups
        // below need.
        LayoutInflater.from(getContext()).inflate(R.layout.tutorial, this);
        card = findViewById(R.id.card);
        cardText = findViewById(R.id.card_text);
        cardPermissions = findViewById(R.id.card_permissions_button);
        cardAccessibility = findViewById(R.id.card_accessibility_button);
        cardChanges = findViewById(R.id.card_changes_button);

    }

    public void setCardText(String text) {
        cardText.setText(text);
    }

    public Button getCardPermissions() {
        return cardPermissions;
    }

    public Button getCardAccessibility() {
        return cardAccessibility;
    }

    public Button getCardChanges() {
        return cardChanges;
    }
}
