/*
 * Turns a node's detail schema into Android views. buildPage walks each schema section: a section
 * holding only a gallery goes to buildGallery, and every other section goes to buildCommonUI,
 * which asks getBlock for one block per element type. getBlock picks a builder for each type,
 * usually a label-and-text row, a plain text view, a WebView for the HTML description, a clickable
 * category list or an audio player. It falls back to the unrenderable block when the data is
 * missing. Renderable blocks are stored back on their schema elements and sections, so the schema
 * keeps references to the views it produced.
 */
package com.alnenor.droid.data.uibuilders;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.alnenor.droid.R;
import com.alnenor.droid.activity.BarzEngine;
import com.alnenor.droid.activity.NodesList;
import com.alnenor.droid.activity.ViewNodeDetails.UnifiedNodeInfo;
import com.alnenor.droid.data.BarzDrupalNode;
import com.alnenor.droid.data.BarzSettings;
import com.alnenor.droid.data.DB;
import com.alnenor.droid.data.DataUtils;
import com.alnenor.droid.holder.DetailsHolder;
import com.alnenor.droid.rest.RestStatic;
import com.alnenor.droid.ui.BarzAudioPlayer;
import com.alnenor.droid.util.A;
import com.alnenor.droid.util.L;

import java.util.List;

/**
 * Single-instance enum used as the renderer; it has no fields, so all state lives in the views and
 * schema objects passed in.
 */
public enum DetailViewBlockRenderer {
    INSTANCE;

    /**
     * Resolves both string resources before delegating to the String form, so an empty resource
     * string also yields no view.
     */
    private View buildSipmleListLikeBlock(final Context context, int label, int text){
        return buildSipmleListLikeBlock(context, context.getString(label), context.getString(text));
    }

    private View buildSipmleListLikeBlock(final Context context, int label, String text){
        return buildSipmleListLikeBlock(context, context.getString(label), text);
    }

    /**
     * Returns null unless DataUtils.anyIsEmpty finds both label and text non-empty; that null then
     * goes into make, where the block's renderability is decided.
     */
    private View buildSipmleListLikeBlock(final Context context, String label, String text){
        if(L.debug) L.p("Simple Block [%s, %s]", label, text);
        View view = null;
        if(!DataUtils.anyIsEmpty(label, text)) {
            view = View.inflate(context, R.layout.dvb_simple_list_item, null);
            A.Views.Text.fromId(view, R.id.label).setText(label);
            A.Views.Text.fromId(view, R.id.text).setText(text);
        }
        return view;
    }

    /**
     * Plain black text view for a single value; it is null when the text is empty, so the caller's
     * block can be skipped.
     */
    private View buildSipmleTextBlock(final Context context, String text){
        TextView view;
        if(DataUtils.isEmpty(text)){
            view = null;
        } else {
            view = new TextView(context);
            view.setTextColor(Color.BLACK);
            view.setText(text);
        }
        return view;
    }

    /**
     * Builds a player only when the node has at least one audio entry, feeding it the node with
     * the DUMP state type; otherwise it returns null.
     */
    private static final View getAudioControl(Context context, BarzDrupalNode node){
        BarzAudioPlayer player = null;
        if(node.getAudios() != null && !node.getAudios().isEmpty()) {
            player = new BarzAudioPlayer(context);
            player.setSource(node, DB.StateType.DUMP);
        }
        return player;
    }

    private DetailViewBlock make(DetailsViewBlockType type, View view) {
        return DetailViewBlock.make(type, view);
    }

    /**
     * Joins the category titles with the separator, then makes each title its own clickable span
     * that opens a node list of that category's contents with all data types.
     */
    private View getCategories(final Context context, List<BarzDrupalNode> categories){
        final String separator = ", ";
        StringBuilder sb = new StringBuilder();
        for(BarzDrupalNode category : categories){
            sb.append(category.getTitle());
            sb.append(separator);
        }
        // Drops the trailing separator; an empty list leaves an empty string and no spans.
        if(sb.length() > 0)sb.setLength(sb.length() - separator.length());
        final SpannableString spannable = new SpannableString(sb.toString());
        int index = 0;
        for(final BarzDrupalNode category : categories){
            ClickableSpan link = new ClickableSpan () {
                @Override
                public void onClick(View v) {
                    NodesList.Launcher.prepare().setIds(category.getContents())
                    .setDataType(RestStatic.BarzDataType.ALL).launch(context);
                }
            };
            // Span offsets must follow the joined text exactly: for titles Bars and Food the text
            // is "Bars, Food", the first span covers 0 to 4, index jumps to 6, and the second span
            // covers 6 to 10.
            final int end = index + category.getTitle().length();
            spannable.setSpan(link, index, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            index = end + separator.length();
        }

        TextView cats = new TextView(context);
        final int padding = A.dipsToPixels(context, 10);
        cats.setPadding(padding, padding, padding, padding);
        cats.setLinksClickable(true);
        // LinkMovementMethod is what lets the ClickableSpans receive taps; the transparent
        // highlight hides the pressed background.
        cats.setMovementMethod(LinkMovementMethod.getInstance());
        cats.setHighlightColor(Color.TRANSPARENT);
        int appColor = context.getResources().getColor(R.color.divider_top);
        cats.setLinkTextColor(appColor);
        cats.setText(spannable);
        cats.setVisibility(View.VISIBLE);
        return cats;
    }

    /**
     * Renders the node's HTML description in a transparent WebView through BarzEngine, passing the
     * highlight color; link taps go to A.handleHtmlLink, whose boolean return tells the WebView
     * whether the load was handled.
     */
    private View getDescription(final Context context, BarzDrupalNode node){
        WebView description = new WebView(context);
        description.setBackgroundColor(Color.TRANSPARENT);
        BarzEngine.setDescription(description, node, context.getResources().getColor(R.color.highlight_color));
        description.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url){
                return A.handleHtmlLink(context, url, false);
            }
        });
        return description;
    }

    /**
     * Maps one schema element type to a block for the given node. Types with no case here, such as
     * Gallery, and Undefined get the unrenderable block.
     */
    public DetailViewBlock getBlock(final Context context, DetailsViewBlockType type, UnifiedNodeInfo nodeInfo){
        final BarzDrupalNode node;

        switch (type) {
            case Name:
                return make(type, buildSipmleTextBlock(context, nodeInfo.getNode().getName()));
            case Subname:
                return make(type, buildSipmleTextBlock(context, nodeInfo.getNode().getSubname()));
            case Coupon:
                return setCoupon(context, nodeInfo);
            case Passport:
                return setPassport(context, nodeInfo);
            // NodeContents and Description both render the same HTML description.
            case NodeContents:
                return make(type, getDescription(context, nodeInfo.getNode()));
            case Description:
                return make(type, getDescription(context, nodeInfo.getNode()));
            case Dates:
                node = nodeInfo.getNode();
                // Games show their one-time dates phrased by state: an ongoing game shows "until"
                // plus the end date, a past game uses the was-format with both dates, and any
                // other game uses the from-to format.
                if(node.isGame()) {
                    String dates = null;
                    if(node.isOngoingGame()) {
                        dates = context.getString(R.string.until_) + " " + DataUtils.formatDate(node.getOnetimeEnd());
                    } else if(node.isPastGame()) {
                        dates = context.getString(R.string.was_to_format, DataUtils.formatDate(node.getOnetimeStart()), DataUtils.formatDate(node.getOnetimeEnd()));
                    } else {
                        dates = context.getString(R.string.from_to_format, DataUtils.formatDate(node.getOnetimeStart()), DataUtils.formatDate(node.getOnetimeEnd()));
                    }
                    return make(type, buildSipmleListLikeBlock(context, R.string.label_date, dates));
                } else {
                    // Non-game nodes need both timestamps to be positive; a zero or negative value
                    // on either side makes the block unrenderable.
                    if(node.getStartDateTime() <= 0 || node.getEndDateTime() <= 0){
                        return DetailViewBlock.getUnrenderable();
                    }
                    return make(type, buildSipmleListLikeBlock(context, R.string.valid_through,
                            DataUtils.parseTimedNodeDate(context, node.getStartDateTime(), node.getEndDateTime())));
                }
            case GeoLocation:
                // Shows the map-directions row only when the node has a location; the row text
                // comes from resources, not from node data.
                return nodeInfo.getNode().hasLocation() ?
                        make(type, buildSipmleListLikeBlock(context, R.string.label_map_directions, R.string.view_place_map_route)) :
                        DetailViewBlock.getUnrenderable();
            // Address and ShowRouteOrMap share one row labeled as map directions, showing the
            // node's address.
            case Address:
            case ShowRouteOrMap:
                return make(type, buildSipmleListLikeBlock(context, R.string.label_map_directions, nodeInfo.getNode().getAddress()));
            case Audio:
                return make(type, getAudioControl(context, nodeInfo.getNode()));
            case Phone:
                return make(type, buildSipmleListLikeBlock(context, R.string.label_phone, nodeInfo.getNode().getPhoneNumber()));
            case Website:
                return make(type, buildSipmleListLikeBlock(context,
                        R.string.label_website, nodeInfo.getNode().getDetailsUrl()));
            case Email:
                return make(type, buildSipmleListLikeBlock(context, R.string.label_email, nodeInfo.getNode().getEmail()));
            case Cost:
                return make(type, buildSipmleListLikeBlock(context, R.string.label_cost, nodeInfo.getNode().getCost()));
            case Categories:
                // Reads the categories list held on the node info, not on the node itself.
                return make(type, getCategories(context, nodeInfo.categories));
            case Undefined:
                return DetailViewBlock.getUnrenderable();
            default:
                return DetailViewBlock.getUnrenderable();
        }
    }

    /**
     * Inflates the coupon layout only for coupon nodes and hands its redeem wrapper, button and
     * text to DetailsHolder, which sets up redemption from the node and its node info.
     */
    private DetailViewBlock setCoupon(final Context context, UnifiedNodeInfo nodeInfo) {
        if (nodeInfo.getNode().isCoupon()) {
            View v = View.inflate(context, R.layout.dvb_coupon, null);
            DetailsHolder.setupDealRedemption(nodeInfo.getNode(), nodeInfo.nodeInfo,
                    A.fromId(v, R.id.redeem_wrapper, ViewGroup.class),
                    A.fromId(v, R.id.redeem_button, Button.class),
                    A.fromId(v, R.id.redeem_text, TextView.class));
            return make(DetailsViewBlockType.Passport, v);
        } else {
            return DetailViewBlock.getUnrenderable();
        }
    }

    /**
     * Requires both the global passport setting and node support. The button label is the plural
     * stamp-count string, with stampsCount used both to pick the plural form and as its format
     * argument.
     */
    private DetailViewBlock setPassport(final Context context, UnifiedNodeInfo nodeInfo) {
        if(BarzSettings.INSTANCE.hasPassport() && nodeInfo.getNode().canDoPassport()){
            View v = View.inflate(context, R.layout.dvb_passport, null);
            Button button = (Button)A.fromId(v, R.id.passport_button);
            button.setText(context.getResources().getQuantityString(R.plurals.passport_stamps_count,
                    nodeInfo.nodeInfo.stampsCount, nodeInfo.nodeInfo.stampsCount));
            return make(DetailsViewBlockType.Passport, v);
        }  else {
            return DetailViewBlock.getUnrenderable();
        }
    }

    /**
     * Returns a bare vertical LinearLayout when the schema is null or invalid, and otherwise the
     * filled page wrapped in a ScrollView, so callers get different root types in the two cases.
     */
    public ViewGroup buildPage(final Context context, UnifiedNodeInfo nodeInfo, DetailSchema schema){
        final LinearLayout page = new LinearLayout(context);
        page.setOrientation(LinearLayout.VERTICAL);
        ViewGroup layout = page;
        if(schema == null || !schema.isValid()){
            if(L.debug)L.p("buildPage failed.");
            return layout;
        } else {
            // Five dp margin around each section card, converted once for all sections.
            final int sides = A.dipsToPixels(context, 5);
            if(L.debug)L.p("schema.sections: %d.", schema.sections.size());
            // One builder reused by every section to assemble content descriptions; buildCommonUI
            // clears it each time.
            StringBuilder sb = new StringBuilder();
            for(DetailSchemaSection section : schema.sections){
                // A section holding only a gallery gets its own layout
                if(section.hasSingleChild() && section.getFirstChildType() == DetailsViewBlockType.Gallery) {
                    buildGallery(context, section, nodeInfo, page);
                } else {
                    buildCommonUI(context, sb, sides, section, nodeInfo, page);
                }
            }
        }
        ScrollView sv = new ScrollView(context);
        layout = sv;
        sv.addView(page);
        return layout;
    }

    private void buildGallery(final Context context, DetailSchemaSection section, UnifiedNodeInfo nodeInfo,
            LinearLayout page) {
        // Only the first element is used, since the caller checked that the section has a single
        // child.
        final DetailSchemaElement element = section.elements.get(0);
        // The gallery layout's root must be a RelativeLayout, or this cast fails.
        final RelativeLayout ui = (RelativeLayout)View.inflate(context, R.layout.dvb_gallery, null);
        final DetailViewBlock block = DetailViewBlock.make(DetailsViewBlockType.Gallery, ui);
        // The element and section keep the block only when it is renderable; otherwise nothing is
        // added to the page.
        if(block.isRenderable()) {
            element.setBlock(block);
            block.view.setContentDescription("Gallery");
            section.setView(ui);
            page.addView(block.view);
        }
        if(L.debug)L.p("Building Gallery. Block is renderable? %b", block.isRenderable());
    }

    /**
     * Builds one rounded card per section, asking getBlock for each element in schema order and
     * adding only renderable blocks.
     */
    private void buildCommonUI(final Context context, StringBuilder sb, final int sides,
            DetailSchemaSection section, UnifiedNodeInfo nodeInfo, LinearLayout page) {
        final LinearLayout sectionView = new LinearLayout(context);
        sectionView.setOrientation(LinearLayout.VERTICAL);
        sectionView.setBackgroundResource(R.drawable.rounded);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.setMargins(sides, sides, sides, sides);
        sectionView.setLayoutParams(params);
        if(L.debug)L.p("elements.elements: %d.", section.elements.size());
        sb.setLength(0);
        int childsAdded = 0;
        for(DetailSchemaElement element : section.elements){
            final DetailViewBlock block = getBlock(context, element.type, nodeInfo);
            if(block.isRenderable()) {
                sectionView.addView(block.view);
                element.setBlock(block);
                ++childsAdded;
            }
            // Every element type is recorded whether it rendered or not, so the description lists
            // the schema keys; for example, Name and Phone give "name, phone".
            sb.append(element.type.toString());
            sb.append(", ");
        }
        // The substring removes the final two-character separator.
        if(sb.length() > 0) sectionView.setContentDescription(sb.substring(0, sb.length() - 2));
        // A section with no renderable child is neither attached nor stored, so empty cards never
        // appear on the page.
        if(childsAdded > 0){
            section.setView(sectionView);
            page.addView(sectionView);
            if(L.debug)L.p("sectionViews: %d.", sectionView.getChildCount());
        }
    }
}
