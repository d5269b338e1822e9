/*
 * Hosts the receipt edit list. It resolves its receipt from the cache by the UUID stored in its
 * arguments, attaches the items adapter, and stays registered as the receipt's change listener
 * from onCreateView to onDestroyView. Change callbacks redraw the list with isRefreshing raised,
 * so the adapter's total-to-pay watcher ignores the resulting setText calls. onValuesChanged
 * stands aside while isEditingTotal marks a total-to-pay edit in progress.
 */
package com.brarorex.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.UUID;

/**
 * This fragment displays receipt properties, items etc.
 */
public class ReceiptEditCommonFragment extends Fragment implements ReceiptInfo.ReceiptChangeListener {

  /**
   * Shared with the adapter: isEditingTotal is raised around total-to-pay updates and isRefreshing
   * around list redraws.
   */
  boolean isEditingTotal = false;
  boolean isRefreshing = false;

  ReceiptInfo receipt = null;
  private View rootView;
  private ListView itemsListView = null;
  private ReceiptEditCommonFragment$ItemsListAdapterForReceipt itemsAdapter = null;

  /**
   * Returns a new instance of this fragment for the given receipt.
   */
  public static ReceiptEditCommonFragment newInstance(ReceiptInfo receipt) {
    // Only the receipt id goes into the arguments; the receipt itself is looked up from the cache
    // on first use.
    ReceiptEditCommonFragment fragment = new ReceiptEditCommonFragment();
    Bundle args = new Bundle();
    args.putSerializable("com.brarorex.app.RECEIPT_UUID", receipt.receiptId);
    fragment.setArguments(args);
    return fragment;
  }

  public ReceiptEditCommonFragment() {}

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    rootView = inflater.inflate(R.layout.fragment_receipt_common, container, false);

    itemsListView = (ListView) rootView.findViewById(R.id.listViewItems);
    itemsAdapter = new ReceiptEditCommonFragment$ItemsListAdapterForReceipt(this);
    itemsListView.setAdapter(itemsAdapter);
    itemsListView.setOnItemClickListener(new ItemClickListener(this));

    getReceipt().addChangeListener(this);

    return rootView;
  }

  final ReceiptInfo getReceipt() {
    // The first call reads the UUID argument and caches the result; later calls return the stored
    // field.
    if (receipt == null) {
      receipt =
          ReceiptInfo.getReceiptFromCache((UUID) getArguments().getSerializable("com.brarorex.app.RECEIPT_UUID"));
    }
    return receipt;
  }

  @Override
  public void onResume() {
    // Redraws every row on resume so the list shows the receipt's current state.
    itemsAdapter.notifyDataSetChanged();
    super.onResume();
  }

  @Override
  public void onItemsListChanged(ReceiptInfo info) {
    // Item list changes always redraw, even during a total edit, unlike onValuesChanged.
    isRefreshing = true;
    try {
      itemsAdapter.notifyDataSetChanged();
    } finally {
      isRefreshing = false;
    }
  }

  @Override
  public void onValuesChanged(ReceiptInfo info) {
    if (!isEditingTotal) {
      isRefreshing = true;
      try {
        itemsAdapter.notifyDataSetChanged();
      } finally {
        isRefreshing = false;
      }
    }
  }

  @Override
  public void onDestroyView() {
    // Unregistering here pairs with the registration in onCreateView, so a recreated view does not
    // leave a second registration.
    getReceipt().removeChangeListener(this);
    super.onDestroyView();
  }

  static final class ItemClickListener implements AdapterView.OnItemClickListener {
    final ReceiptEditCommonFragment fragment;

    ItemClickListener(ReceiptEditCommonFragment fragment) {
      this.fragment = fragment;
    }

    @Override
    public final void onItemClick(@SuppressWarnings("rawtypes") AdapterView parent, View view, int position, long id) {
      // The header at 0 and the add button at n + 1 are ignored; other positions map to item index
      // position - 1.
      if (position != 0 && position != this.fragment.getReceipt().mItems.size() + 1) {
        Intent intent = new Intent(this.fragment.getActivity(), EditRecognizedItemActivity.class);
        Bundle args = new Bundle();
        ReceiptInfo.Item item = this.fragment.getReceipt().mItems.get(position - 1);
        args.putSerializable("com.brarorex.app.RECEIPT_ITEM_UUID", item.itemId);
        args.putSerializable("com.brarorex.app.RECEIPT_UUID", this.fragment.getReceipt().receiptId);
        intent.putExtras(args);
        // Started through the activity, so the result goes to the activity, not this fragment.
        this.fragment.getActivity().startActivityForResult(intent, ComConst.REQUEST_EDIT_RECEIPT_ITEM);
      }
    }
  }
}
