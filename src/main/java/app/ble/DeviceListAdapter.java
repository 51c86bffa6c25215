/*
 * Shows a list of Bluetooth devices in an Android list view, one row per device with its name and
 * address. setDevices replaces the backing list and tells the view to redraw. getView then reuses
 * recycled rows through the DeviceViewHolder kept in each row's tag, so the view lookups run only
 * when a row is first inflated.
 */
package app.ble;

import android.bluetooth.BluetoothDevice;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.drabetra.remote09.R;

import java.util.ArrayList;
import java.util.List;

public class DeviceListAdapter extends BaseAdapter {
     private List devices = new ArrayList();

     public void setDevices(List list) {
          // A null list is ignored and the current rows stay, while an empty list clears them. The
          // elements are copied, so later changes to the caller's list show only after another
          // call.
          if (list != null) {
               this.devices.clear();
               this.devices.addAll(list);
               this.notifyDataSetChanged();
          }
     }

     @Override
     public int getCount() {
          return this.devices.size();
     }

     @Override
     public Object getItem(int position) {
          return this.devices.get(position);
     }

     @Override
     public long getItemId(int position) {
          return position;
     }

     @Override
     public View getView(int position, View view, ViewGroup parent) {
          DeviceViewHolder holder;
          if (view == null) {
               view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_device, parent, false);
               holder = new DeviceViewHolder(view);
               view.setTag(holder);
          } else {
               holder = (DeviceViewHolder) view.getTag();
          }

          // Every element is cast to BluetoothDevice, so setDevices must be given only devices or
          // this line throws ClassCastException.
          holder.nameView.setText(((BluetoothDevice)this.devices.get(position)).getName());
          holder.addressView.setText(((BluetoothDevice)this.devices.get(position)).getAddress());
          return view;
     }

     public static class DeviceViewHolder {
          public TextView nameView;
          public TextView addressView;

          public DeviceViewHolder(View view) {
               this.nameView = view.findViewById(R.id.item_device_tv_name);
               this.addressView = view.findViewById(R.id.item_device_tv_bleNo);
          }
     }
}
