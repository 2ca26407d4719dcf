/*
 * Dialog fragment whose body is a view built from an HTML text resource, whose id arrives as
 * "htmlTextId" inside the "data" argument bundle; the nested Builder attaches those args.
 */
package ru.belnotra.atlas.android.activities;

import android.app.AlertDialog;

import ru.belnotra.cardsdk.client.controller.AlertDialogFragment;

public class HtmlDialogFragment extends AlertDialogFragment {

    @Override
    protected AlertDialog.Builder createBuilder() {
        AlertDialog.Builder builder = super.createBuilder();
        // If the key is absent, getInt returns 0, which is passed on as the resource id.
        int htmlTextId = getArguments().getBundle("data").getInt("htmlTextId");
        builder.setView(ActivityControllerTools.createViewFromHtml(getActivity(), htmlTextId));
        return builder;
    }

    public static class Builder extends AlertDialogFragment.Builder {

        @Override
        public HtmlDialogFragment create() {
            HtmlDialogFragment dialog = new HtmlDialogFragment();
            dialog.setArguments(args);
            return dialog;
        }

    }
}
