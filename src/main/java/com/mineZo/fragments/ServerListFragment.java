/*
 * Shows the VPN servers from the fetched server config as a RecyclerView list, and connects or
 * disconnects when a row is tapped. To connect, startConnection first tears down any current
 * session through disconnectConnection(true) and records the server name in PrefManager. It then
 * runs executeTask on an AsyncTask thread. For protocols other than 5 and 6, that task starts a
 * local TcpProxy before configureAndStartVpn turns a ClientConfig into a saved VpnProfile and
 * launches LaunchVPN. Row state lives in the shared serversDetailList, selectedPosition,
 * prevSelectedPosition and clickedPos, while tp, workerAsyncTask and the bound OpenVPNService in
 * mService hold the live session. setEventListner must run before setRecyclerView, because it
 * assigns the views that setRecyclerView uses.
 */
package com.mineZo.fragments;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.mineZo.Configuration.ClientConfig;
import com.mineZo.NewDashboard.ConnectActivity;
import com.mineZo.Provisioning.Information;
import com.mineZo.Provisioning.ServerConfig;
import com.mineZo.Provisioning.ServerDetails;
import com.mineZo.Tunnel.Config;
import com.mineZo.Tunnel.Constants;
import com.mineZo.Tunnel.LaunchVPN;
import com.mineZo.utilities.CredentialCheck;
import com.mineZo.utilities.PrefManager;
import com.mineZo.utilities.Studio;
import com.vpn.t20vpn.R;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.ConfigParser;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Random;

import opt.log.OmLogger;

import mineZo.hu.blint.ssldroid.TcpProxy;

/**
 * The fragment is its own SwipeRefreshLayout listener, so a pull-down gesture lands in onRefresh
 * below.
 */
@SuppressWarnings({"all", "ResultOfMethodCallIgnored"})
public class ServerListFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    private String TAG = ServerListFragment.class.getSimpleName();
    ArrayList<String> countryList = new ArrayList<>();
    // Backing list for the adapter; every row position, selection index and clickedPos indexes
    // into it, and setRecyclerView replaces it whenever a server config is found.
    ArrayList<ServerDetails> serversDetailList = new ArrayList<>();
    // Index of the row last tapped, or -1 when none; disconnectConnection, connectionConnected and
    // setRecyclerView reset it.
    public int selectedPosition = -1;
    public int imageType = 0;
    public int connectedPosition = -1;
    // Together with selectedPosition, this tracks which earlier row's selected flag must be
    // cleared on the next row tap; -1 means no earlier row.
    public int prevSelectedPosition = -1;
    private RecyclerView serverListContainer;
    private RecyclerView.LayoutManager mLayoutManager;
    private ServerListAdapterOLD mAdapter;
    // At most one worker is kept here; createWorkerAsyncTask cancels and replaces any existing
    // task before it starts a new one.
    AsyncTask<Object, Integer, Integer> workerAsyncTask = null;
    // Local TCP proxy used for protocols other than 5 and 6; it is stopped before a replacement
    // starts, on disconnect and in onDestroy.
    TcpProxy tp;
    Config config = new Config();
    // Recreated on each use, both for the random local port and for the quick-connect server pick.
    private Random randomGenerator;
    private SwipeRefreshLayout swipeRefreshLayout;
    private TextView noServerText;
    // Holds the persisted connection state and connected server name; it is created in onCreate,
    // so it exists before any row is bound.
    PrefManager prefManager;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Binding asynchronously fills mService through mConnection; until onServiceConnected
        // fires, mService stays null.
        Intent intent = new Intent(getContext(), OpenVPNService.class);
        intent.setAction(OpenVPNService.START_SERVICE);
        getActivity().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        prefManager = new PrefManager(getActivity());


    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_server_list_fragment, container, false);
        return view;
    }

    public void doRefresh() {

        // Refreshing is allowed only while no VPN session exists; otherwise a toast asks for a
        // disconnect first.
        if (prefManager.getConnectionState() == ConnectActivity.VPN_CONNECTION_STATE.NOT_CONNECTED) {
            // Posting to the layout runs the refresh on the UI thread after pending layout work,
            // so the spinner shows before the activity's provisioning request starts;
            // swipeRefreshLayout must already be set by setEventListner.
            swipeRefreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    swipeRefreshLayout.setRefreshing(true);
                    swipeRefreshListner.onRefresh();
                }
            });
        } else {
            Toast.makeText(getActivity(), "Refresh after vpn disconnection", Toast.LENGTH_SHORT).show();
        }
    }

    // Finds the refresh layout and list views and registers this fragment as the swipe listener;
    // setRecyclerView depends on both view fields being set here first.
    private void setEventListner(View view) {
        swipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);
        serverListContainer = view.findViewById(R.id.list_view_server_list);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setRefreshing(false);


    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Intent intent = new Intent(getActivity(), OpenVPNService.class);
        intent.setAction(OpenVPNService.START_SERVICE);
        getActivity().bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        noServerText = view.findViewById(R.id.no_server_text);

        // On a fresh fragment the list is still empty here, so the empty-list text shows until
        // setRecyclerView loads servers.
        if (serversDetailList.size() > 0)
            noServerText.setVisibility(View.GONE);
        else noServerText.setVisibility(View.VISIBLE);

        OmLogger.logger.info("ServerList", "On view created");
        setEventListner(view);
        setRecyclerView();

    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        OmLogger.logger.info(TAG, "onDestroy: ");
        // Destroying the fragment ends any VPN session and local tunnel, so the connection does
        // not outlive this screen.
        stopVPN();
        if (tp != null) {
            tp.stop();
        }
        // mConnection is nulled after unbinding, so a second pass through onDestroy skips
        // unbindService.
        if (mConnection != null) {
            getActivity().unbindService(mConnection);
            mConnection = null;
        }

    }


    // Rebuilds the list from the stored server config and attaches a fresh adapter. When called on
    // the main thread, as from onViewCreated and gotProvisiongResponse, runOnUiThread runs the
    // Runnable at once, so the adapter below is built from the new list.
    public void setRecyclerView() {


        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ServerConfig serverCfg = Information.fetchServerConfig(getContext());

                // With no stored config, the current list and selection stay as they are and only
                // the empty-text visibility is refreshed.
                if (serverCfg != null) {
                    OmLogger.logger.info("ServerList", "ServerConfig not null");
                    // When networkStatus is 1, the servers are copied into a new ArrayList, so
                    // list changes here do not touch serverCfg.servers. Otherwise the same list
                    // object is shared; the ServerDetails elements are shared either way.
                    if (ConnectActivity.networkStatus == 1) {
                        ArrayList<ServerDetails> tempList = new ArrayList<>();
                        for (int i = 0; i < serverCfg.servers.size(); i++) {
                            tempList.add(serverCfg.servers.get(i));
                        }
                        serversDetailList = tempList;
                    } else {
                        serversDetailList = serverCfg.servers;
                    }

                    OmLogger.logger.info("ServerList", "Server Detail size ==" + serversDetailList.size());
                    // The new list has no row selected, and the old positions may lie beyond it.
                    prevSelectedPosition = -1;
                    selectedPosition = -1;
                }
                if (serversDetailList.size() > 0)
                    noServerText.setVisibility(View.GONE);
                else noServerText.setVisibility(View.VISIBLE);
            }
        });

        // The adapter keeps the same list reference as serversDetailList, so setSelected calls
        // made through serversDetailList show up on the next rebind.
        mAdapter = new ServerListAdapterOLD(getActivity(), serversDetailList);
        mLayoutManager = new LinearLayoutManager(getActivity());
        serverListContainer.setLayoutManager(mLayoutManager);
        serverListContainer.setItemAnimator(new DefaultItemAnimator());
        serverListContainer.setAdapter(mAdapter);
        // Ends any spinner started by a pull-down or by doRefresh once the list is rebuilt.
        swipeRefreshLayout.setRefreshing(false);

    }

    // Used only by doRefresh; it sends the same provisioning request as onRefresh. Its cast
    // requires the host to be ConnectActivity.
    SwipeRefreshLayout.OnRefreshListener swipeRefreshListner = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            Log.i(TAG, "onRefresh called from SwipeRefreshLayout");
            ((ConnectActivity) getActivity()).sendProvisiningRequest();
        }
    };

    // Called by the swipe gesture. Unlike doRefresh, it does not check the connection state before
    // sending the provisioning request.
    @Override
    public void onRefresh() {

        ((ConnectActivity) getActivity()).sendProvisiningRequest();

    }

    // Position of the row whose connect layout was tapped, so only that row shows the disconnect
    // layout after a rebind; -1 means none.
    int clickedPos = -1;

    // Binds each ServerDetails row and wires its connect, disconnect and selection clicks back
    // into the fragment's connection methods and shared selection fields.
    public class ServerListAdapterOLD extends RecyclerView.Adapter<MyViewHolder> {
        private Context mContext;
        private ArrayList<ServerDetails> list = new ArrayList<ServerDetails>();

        public ServerListAdapterOLD(Context context, ArrayList<ServerDetails> list1) {
            this.mContext = context;
            this.list = list1;
        }

        @NonNull
        @Override
        public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.server_list_item, parent, false);

            return new MyViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(@NonNull MyViewHolder holder, final int position) {

            // Every listener set in configureRow captures this position; notifyDataSetChanged
            // rebinds the rows, which gives the listeners fresh positions.
            ServerDetails server = list.get(position);
            configureRow(holder, server, position);


        }

        @Override
        public int getItemCount() {

            // A null list yields zero rows.
            return list == null ? 0 : list.size();
        }

        private void configureRow(MyViewHolder holder, ServerDetails server, int position) {
            holder.getTvServerName().setText(server.getName());
            Log.d(TAG, "configureRow: " + server.getName());
            // Shows the zero-based index of the row, for example 0 for the first server.
            holder.getPositionText().setText(Integer.toString(position));


            // The logo is chosen by case-insensitive substring match, with "eti" tested before
            // "du" and "wifi" choosing the variant. For example, "Du WiFi 2" lowercases to "du
            // wifi 2", has no "eti", has "du" and "wifi", and so gets du_wifi.
            if (server.getName().toLowerCase().contains("eti")) {
                holder.serverLogo.setImageDrawable(
                        server.getName().toLowerCase().contains("wifi") ? ContextCompat.getDrawable(getActivity(), R.drawable.etisalat_wifi)
                                : ContextCompat.getDrawable(getActivity(), R.drawable.etisalat));
            } else if (server.getName().toLowerCase().contains("du")) {
                holder.serverLogo.setImageDrawable(
                        server.getName().toLowerCase().contains("wifi") ? ContextCompat.getDrawable(getActivity(), R.drawable.du_wifi)
                                : ContextCompat.getDrawable(getActivity(), R.drawable.du));
            } else {
                holder.serverLogo.setImageDrawable(
                        ContextCompat.getDrawable(getActivity(), R.drawable.default_flag));
            }


            // The button is hidden while connecting. If the account check fails it is shown again
            // and the reason is toasted instead.
            holder.connectImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    slideOut(holder.connectImage);
                    if (!prefManager.isValidityExpired() && !prefManager.isPasswordInvalid()) {
                        startConnection(serversDetailList.get(position));
                    } else {
                        slideIn(holder.connectImage);
                        if (prefManager.isValidityExpired())
                            Toast.makeText(getActivity(), "Your validity expired", Toast.LENGTH_LONG).show();
                        else if (prefManager.isPasswordInvalid()) {
                            Toast.makeText(getActivity(), "Password has changed,please logout and login again with changed password", Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(getActivity(), "Reattempt exceeded specified number", Toast.LENGTH_LONG).show();
                        }
                    }
                }
            });
            // Tears down the session without setting CONNECTING and tells the activity about the
            // disconnect.
            holder.disconnectImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    disconnectConnection(false);
                    ((ConnectActivity) getActivity()).disConencted(false);
                }
            });

            // Holders are recycled, so the connect button is made visible on each bind to undo a
            // slideOut from an earlier row.
            slideIn(holder.connectImage);
            // Both branches set the layouts, border and text colour, because a recycled holder may
            // still carry the other row's look.
            if (clickedPos == position) {
                holder.connectLayout.setVisibility(View.GONE);
                holder.clickableRow.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.disconnect_border));

                holder.disconnectLayout.setVisibility(View.VISIBLE);
                holder.tvServerName.setTextColor(getResources().getColor(R.color.white));
            } else {
                holder.connectLayout.setVisibility(View.VISIBLE);
                holder.clickableRow.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.home_border));

                holder.disconnectLayout.setVisibility(View.GONE);
                holder.tvServerName.setTextColor(getResources().getColor(R.color.black));
            }

            // Tapping connect switches this row to the disconnect look at once and tears down any
            // current session. startConnection runs 500 ms later on the main thread's Handler.
            // Setting clickedPos and calling notifyDataSetChanged makes every other row fall back
            // to the connect look.
            holder.connectLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    if (!prefManager.isValidityExpired() && !prefManager.isPasswordInvalid()) {

                        holder.connectLayout.setVisibility(View.GONE);

                        holder.disconnectLayout.setVisibility(View.VISIBLE);
                        holder.tvServerName.setTextColor(getResources().getColor(R.color.white));
                        holder.clickableRow.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.disconnect_border));


                        Log.d(TAG, "onClick: Connect" + prefManager.isValidityExpired());
                        // startConnection repeats this teardown with status true when the delayed
                        // Runnable fires, which leaves the state at CONNECTING.
                        disconnectConnection(false);
                        ((ConnectActivity) getActivity()).disConencted(false);
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Log.d(TAG, "onClick: ConnectRun");
                                startConnection(serversDetailList.get(position));
                            }
                        }, 500);
                        clickedPos = position;
                        notifyDataSetChanged();
                    } else {
                        if (prefManager.isValidityExpired())
                            Toast.makeText(getActivity(), "Your validity expired", Toast.LENGTH_LONG).show();
                        else if (prefManager.isPasswordInvalid()) {
                            Toast.makeText(getActivity(), "Password has changed,please logout and login again with changed password", Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(getActivity(), "Reattempt exceeded specified number", Toast.LENGTH_LONG).show();
                        }
                    }

                }
            });
            // Restores the connect look for this row only and asks the activity to cancel.
            // clickedPos is cleared without a full refresh, because the other rows already show
            // connect.
            holder.disconnectLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    holder.connectLayout.setVisibility(View.VISIBLE);
                    holder.disconnectLayout.setVisibility(View.GONE);
                    holder.clickableRow.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.home_border));

                    Log.d(TAG, "onClick: Disconnect");
                    ((ConnectActivity) getActivity()).cancelConnection();
                    clickedPos = -1;

                }
            });

            //set onclick listner
            holder.clickableRow.setOnClickListener(new View.OnClickListener() {
                // Selection bookkeeping, for example tapping rows 2, 5, then 7. The first tap sets
                // prev to 2 and selected to 2. The second keeps prev at 2, since prev equals
                // selected, and sets selected to 5. The third clears row 2's flag and sets prev to
                // 5 and selected to 7.
                @Override
                public void onClick(View v) {
                    if (prevSelectedPosition == -1) {
                        prevSelectedPosition = position;

                    } else if (prevSelectedPosition != selectedPosition) {
                        serversDetailList.get(prevSelectedPosition).setSelected(false);
                        prevSelectedPosition = selectedPosition;
                    }

                    selectedPosition = position;

                    ServerDetails dataModel = serversDetailList.get(position);

                    // Tapping the same row again toggles its selected flag off.
                    if (dataModel != null && dataModel.isSelected) {
                        dataModel.setSelected(false);
                    } else if (dataModel != null) {
                        dataModel.setSelected(true);
                    }
                    // The refresh is posted to the list, so it runs after this click handler
                    // returns.
                    serverListContainer.post(new Runnable() {
                        @Override
                        public void run() {
                            mAdapter.notifyDataSetChanged();
                        }
                    });

                }
            });
            // Whichever branch is taken, the connected label ends hidden and the row background
            // ends transparent.
            if (prefManager.getConnectionWithServer().equalsIgnoreCase(holder.getTvServerName().getText().toString()) && prefManager.getConnectionState() == ConnectActivity.VPN_CONNECTION_STATE.CONNECTED) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        holder.getConnectedText().setVisibility(View.GONE);
                        holder.rowContent.setBackgroundColor(getResources().getColor(R.color.transparent));
                    }
                });
            } else {
                {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            holder.rowContent.setBackgroundColor(getResources().getColor(R.color.transparent));
                            holder.getConnectedText().setVisibility(View.GONE);
                        }
                    });
                }

            }


        }


    }


    // Looks up each row's views once when a row layout is inflated, so binding reuses them instead
    // of searching the view tree again.
    public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView positionText;
        private ImageView connectImage;
        private ImageView disconnectImage;
        private RelativeLayout clickableRow;
        private LinearLayout clickedRowSideLine;
        private RelativeLayout rowContent;
        private TextView tvServerName;
        private TextView connectedText;

        private boolean isServerSelected = false;
        private RelativeLayout connectLayout;
        private RelativeLayout disconnectLayout;
        private ImageView serverLogo;


        public MyViewHolder(View view) {
            super(view);
            tvServerName = view.findViewById(R.id.tv_server_name);
            positionText = view.findViewById(R.id.position_text);
            connectImage = view.findViewById(R.id.connect_button);
            disconnectImage = view.findViewById(R.id.disconnect_button);
            clickableRow = view.findViewById(R.id.clickable_row);
            connectedText = view.findViewById(R.id.connected_text);
            clickedRowSideLine = view.findViewById(R.id.clicked_row_side_line);
            rowContent = view.findViewById(R.id.row_content);
            connectLayout = view.findViewById(R.id.connect_layout);
            disconnectLayout = view.findViewById(R.id.disconnect_layout);
            serverLogo = view.findViewById(R.id.server_logo);


        }

        public TextView getTvServerName() {
            return tvServerName;
        }

        public TextView getPositionText() {
            return positionText;
        }

        public TextView getConnectedText() {
            return connectedText;
        }

        @Override
        public void onClick(View view) {


        }


    }


    // Clears clickedPos so every row goes back to the connect layout on the refresh; mAdapter must
    // already exist, which setRecyclerView ensures.
    public void setDisconnectLayoutVisibility() {
        Log.d("ServerListFragment", "setDisconnectLayoutVisibility");

        clickedPos = -1;

        mAdapter.notifyDataSetChanged();

    }

    public void slideIn(View view) {
        view.setVisibility(View.VISIBLE);
    }

    public void slideOut(View view) {
        // INVISIBLE keeps the button's space in the layout, so the row does not shift while it is
        // hidden.
        view.setVisibility(View.INVISIBLE);
    }


    // Order matters here. disconnectConnection clears the stored server name to an empty string,
    // so the new name must be written after it. The state ends as CONNECTING both inside
    // disconnectConnection(true) and in the explicit set that follows.
    public void startConnection(ServerDetails server) {

        disconnectConnection(true);
        prefManager.setConnectionWithServer(server.getName());
        SelectedServer selectedServer = new SelectedServer(server.getIp(), server.getPort(), server.getProtocol(), server.getSniList(), server.getCertificate());
        Studio.log(TAG, "startConnection: ServerDetails:- " + server.getIp() + " port:- " + server.getPort() + " sniList:- " + server.getSniList() + " Protocol:- " + server.getProtocol());
        // executeTask runs on the AsyncTask's background thread, so the proxy startup and profile
        // saving stay off the UI thread.
        createWorkerAsyncTask(selectedServer, getActivity(), CredentialCheck.RequestType.SELECTED_SERVER);
        prefManager.setConnectionState(ConnectActivity.VPN_CONNECTION_STATE.CONNECTING);
        ((ConnectActivity) getActivity()).connecting(server.getName(), 0);


    }

    // Marks the active profile disconnected and asks the management interface to stop. Any
    // exception, including the one raised before mService is bound, is only printed.
    private void stopVPN() {
        OmLogger.logger.info("HomeFragment", "Stopping Vpn");
        try {
            ProfileManager.setConntectedVpnProfileDisconnected(getActivity());
            if (mService.getManagement() != null)
                mService.getManagement().stopVPN(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Cancels the worker, clears both selection flags, stores NOT_CONNECTED with an empty server
    // name, refreshes the rows, and stops the VPN and proxy. With status true, the state ends as
    // CONNECTING for the connect that follows.
    public void disconnectConnection(boolean status) {


        // cancel(true) interrupts the worker, but the field is not cleared; createWorkerAsyncTask
        // later finds it non-null and replaces it.
        if (workerAsyncTask != null)
            workerAsyncTask.cancel(true);


        if (prevSelectedPosition != -1)
            serversDetailList.get(prevSelectedPosition).setSelected(false);
        if (selectedPosition != -1)
            serversDetailList.get(selectedPosition).setSelected(false);

        prevSelectedPosition = -1;
        selectedPosition = -1;
        prefManager.setConnectionState(ConnectActivity.VPN_CONNECTION_STATE.NOT_CONNECTED);
        prefManager.setConnectionWithServer("");

        selectedPosition = -1;
        imageType = 0;
        // Posting the refresh keeps notifyDataSetChanged on the list's thread even when this
        // method is called elsewhere.
        serverListContainer.post(new Runnable() {
            @Override
            public void run() {
                mAdapter.notifyDataSetChanged();
            }
        });


        stopVPN();
        if (tp != null)
            tp.stop();

        if (status)
            prefManager.setConnectionState(ConnectActivity.VPN_CONNECTION_STATE.CONNECTING);

    }

    // Once the connection is up, the row selection highlight is removed; the stored connection
    // state is left unchanged.
    public void connectionConnected() {
        if (prevSelectedPosition != -1)
            serversDetailList.get(prevSelectedPosition).setSelected(false);
        if (selectedPosition != -1)
            serversDetailList.get(selectedPosition).setSelected(false);
        prevSelectedPosition = -1;
        selectedPosition = -1;

        serverListContainer.post(new Runnable() {
            @Override
            public void run() {
                mAdapter.notifyDataSetChanged();
            }
        });
    }


    // Only SELECTED_SERVER requests are handled; any other request type leaves the connection
    // untouched.
    public void executeTask(SelectedServer selectedServer, Context ctx, CredentialCheck.RequestType requestType) {
        if (requestType == CredentialCheck.RequestType.SELECTED_SERVER) {

            Config config = new Config();

            config.setLocalIp("0.0.0.0");
            randomGenerator = new Random();

            // The local port is 1195 plus 1 to 19, because nextInt(19) gives 0 to 18. The range is
            // therefore 1196 to 1214; a draw of 4 gives 1200.
            int portNo = 1195;
            portNo = portNo + (randomGenerator.nextInt(19) + 1);
            config.setLocalPort(portNo);
            config.setClientChildCount(1);
            config.setClientMppc(20000);


            config.setRemoteIp(selectedServer.ip);
            config.setRemotePort(selectedServer.port);
            // Only the first SNI entry is used. An empty sniList, as a direct server may have,
            // leaves the SNI unset.
            if (!selectedServer.sniList.isEmpty())
                config.setSni(selectedServer.sniList.get(0));


            // Protocols 5 and 6 connect straight to the server. Every other protocol first gets a
            // local TcpProxy that listens on the random local port and forwards to the server
            // address and port with the chosen SNI.
            if (selectedServer.protocol != 5 && selectedServer.protocol != 6) {
                OmLogger.logger.info(TAG, "InLocalTunnel");
                // Stopping the earlier proxy first means only one tunnel held by tp runs at a
                // time.
                if (tp != null) {


                    OmLogger.logger.info("[TUNNEL] :: Stopping previous tunnel...");
                    tp.stop();
                }
                {
                    OmLogger.logger.info("[TUNNEL] :: About to start tunnel...");
                    OmLogger.logger.info("[TUNNEL] : " + config.getRemoteIp());
                    OmLogger.logger.info("[TUNNEL] : " + config.getRemotePort());
                    OmLogger.logger.info("[TUNNEL] : " + config.getSni());
                    tp = new TcpProxy("testVpn", config.getLocalPort(), config.getRemoteIp(), config.getRemotePort(), "", "", config.getSni(), ctx);
                    // A failing serve() is only logged, so the VPN profile below is still built
                    // and launched.
                    try {
                        tp.serve();
                    } catch (Exception e) {
                        OmLogger.logger.debug("HomeActivity", "Exception ===" + Log.getStackTraceString(e));
                    }
                }
            }
            configureAndStartVpn(selectedServer, config, ctx, selectedServer.cert);
        }
    }


    // If a worker already exists, it is cancelled and nulled, and the method calls itself once; on
    // that call the field is null, so a new task is created and started. execute() queues the task
    // on AsyncTask's shared serial executor.
    private void createWorkerAsyncTask(final SelectedServer selectedServer, Context ctx, final CredentialCheck.RequestType requestType) {
        if (workerAsyncTask == null) {
            workerAsyncTask = new AsyncTask<Object, Integer, Integer>() {
                @Override
                protected void onCancelled(Integer integer) {
                    super.onCancelled(integer);
                    Log.d("AsynkTask", "Oncancelled ==" + integer);
                }

                @Override
                protected void onCancelled() {
                    super.onCancelled();
                    Log.e("AsynkTask", "Oncancelled ==");
                }

                @Override
                protected Integer doInBackground(Object[] objects) {
                    OmLogger.logger.debug("WorkerAsynk", "Thread Start Running");
                    executeTask(selectedServer, ctx, requestType);
                    // The result is unused, so doInBackground returns null and the cancel
                    // callbacks only log.
                    return null;
                }
            };
            workerAsyncTask.execute();
        } else {
            workerAsyncTask.cancel(true);
            OmLogger.logger.debug("WorkerAsynk", "Thread isCancelled==" + workerAsyncTask.isCancelled());

            workerAsyncTask = null;
            createWorkerAsyncTask(selectedServer, ctx, requestType);
        }

    }


    private void configureAndStartVpn(SelectedServer selectedServer, Config userConfigs, Context ctx, String certContent) {
        OmLogger.logger.info("[TUNNEL] :: VPN Configure");
        try {


            if (selectedServer.protocol == 6) {
                ClientConfig clientCfg = new ClientConfig();
                clientCfg.setClientName("client");
                clientCfg.setProtocol("tcp");
                clientCfg.setLocalPort(selectedServer.port);
                clientCfg.setCipherMethod("AES-256-CBC");
                clientCfg.setCompression(true);
                clientCfg.setReplay(true);
                clientCfg.setVerbLevel(3);
                clientCfg.setIp(selectedServer.ip);
                clientCfg.setSubnet("255.255.255.0");
                // userConfigs' remote IP was set from selectedServer.ip in executeTask, so the
                // server's own address is what is passed as the excluded route.
                clientCfg.setExcludedRoutes(userConfigs.getRemoteIp());
                clientCfg.setCipherMethod("AES-128-CBC");
                clientCfg.setCompression(false);
                clientCfg.setReplay(false);

                StringBuilder result = clientCfg.createConfig(ctx, certContent);
                Log.d(TAG, "configureAndStartVpn: InTcp");
                String ng = result.toString();
                OmLogger.logger.debug("HomeActivity", "ng == " + ng);
                // A blank generated config falls back to launching the profile already saved under
                // Constants.VPN_PROFILE_NAME.
                if (ng == null || ng.trim().length() <= 0) {
                    startVPN(ctx);
                    return;
                }

                byte[] conf = ng.getBytes();
                // saveProfile returns null when parsing fails, and in that case nothing is
                // launched.
                VpnProfile profile = saveProfile(conf, ctx);
                if (profile != null) {
                    Log.d(TAG, "configureAndStartVpn: VpProfile is not null!");
                    startVPN(profile, ctx);
                }
            } else if (selectedServer.protocol == 5) {
                ClientConfig clientCfg = new ClientConfig();
                clientCfg.setClientName("client");
                clientCfg.setProtocol("udp");
                clientCfg.setLocalPort(selectedServer.port);
                clientCfg.setCipherMethod("AES-256-CBC");
                clientCfg.setCompression(true);
                clientCfg.setReplay(true);
                clientCfg.setVerbLevel(3);
                clientCfg.setSubnet("255.255.255.0");
                clientCfg.setIp(selectedServer.ip);
                clientCfg.setExcludedRoutes(userConfigs.getRemoteIp());
                clientCfg.setCipherMethod("AES-128-CBC");
                clientCfg.setCompression(false);
                clientCfg.setReplay(false);
                StringBuilder result = clientCfg.createConfig(ctx, certContent);

                String ng = result.toString();

                OmLogger.logger.debug("HomeActivity", "ng ==" + ng);

                if (ng == null || ng.trim().length() <= 0) {
                    startVPN(ctx);
                    return;
                }

                byte[] conf = ng.getBytes();
                VpnProfile profile = saveProfile(conf, ctx);
                if (profile != null) {
                    Log.d(TAG, "configureAndStartVpn: VpProfile is not null!");
                    startVPN(profile, ctx);
                }

            } else {
                ClientConfig clientCfg = new ClientConfig();
                clientCfg.setClientName("client");
                clientCfg.setProtocol("tcp");
                clientCfg.setLocalPort(1195);
                clientCfg.setCipherMethod("AES-256-CBC");
                clientCfg.setSubnet("255.255.255.255");
                clientCfg.setCompression(true);
                clientCfg.setReplay(true);
                clientCfg.setVerbLevel(3);
                clientCfg.setIp("127.0.0.1");
                clientCfg.setLocalPort(userConfigs.getLocalPort());
                clientCfg.setExcludedRoutes(userConfigs.getRemoteIp());
                clientCfg.setCipherMethod("AES-128-CBC");
                clientCfg.setCompression(false);
                clientCfg.setReplay(false);

                StringBuilder result = clientCfg.createConfig(ctx, certContent);
                String ng = result.toString();

                OmLogger.logger.debug("HomeActivity", "ng ==" + ng);

                if (ng == null || ng.trim().length() <= 0) {
                    startVPN(ctx);
                    return;
                }

                byte[] conf = ng.getBytes();
                VpnProfile profile = saveProfile(conf, ctx);
                if (profile != null) {
                    Log.d(TAG, "configureAndStartVpn: VpProfile is not null!");
                    startVPN(profile, ctx);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    // Filled by mConnection after binding and set back to null if the service drops; stopVPN
    // reaches the management interface through it.
    protected OpenVPNService mService;

    boolean mBound = false;
    // Shared by the binds in onCreate and onViewCreated and unbound once in onDestroy.
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // Bound to the service, cast the IBinder
            OpenVPNService.LocalBinder binder = (OpenVPNService.LocalBinder) service;
            mService = binder.getService();
            mBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            mService = null;
            mBound = false;
        }
    };


    // Launches LaunchVPN with the profile's UUID string as its extra. ctx is the activity passed
    // in from startConnection, so startActivity needs no new-task flag.
    public void startVPN(VpnProfile profile, Context ctx) {
        Intent startVPN = new Intent(ctx, LaunchVPN.class);
        startVPN.putExtra(LaunchVPN.EXTRA_KEY, profile.getUUID().toString());
        startVPN.setAction(Intent.ACTION_MAIN);
        ctx.startActivity(startVPN);
    }


    // Fallback used when the generated config is blank. If no profile is saved under
    // Constants.VPN_PROFILE_NAME, nothing is launched.
    private void startVPN(Context ctx) {
        VpnProfile selectedVPN = ProfileManager.getInstance(ctx).getProfileByName(Constants.VPN_PROFILE_NAME);
        if (selectedVPN == null)
            return;

        Intent startVPN = new Intent(ctx, LaunchVPN.class);
        startVPN.putExtra(LaunchVPN.EXTRA_KEY, selectedVPN.getUUID().toString());
        startVPN.setAction(Intent.ACTION_MAIN);
        ctx.startActivity(startVPN);
    }

    // Parses the generated text as an OpenVPN config, gives the profile the fixed
    // Constants.VPN_PROFILE_NAME, then adds and saves it along with the profile list. Any parse or
    // save exception yields null.
    private VpnProfile saveProfile(byte[] conf, Context ctx) {
        ConfigParser cp = new ConfigParser();
        try {
            // getBytes and InputStreamReader both use the platform default charset, so the text
            // reads back as it was written.
            cp.parseConfig(new InputStreamReader(new ByteArrayInputStream(conf)));
            VpnProfile vp = cp.convertProfile();
            ProfileManager vpl = ProfileManager.getInstance(ctx);
            vp.mName = Constants.VPN_PROFILE_NAME;
            vpl.addProfile(vp);
            vpl.saveProfile(ctx, vp);
            vpl.saveProfileList(ctx);
            return vp;
        } catch (Exception e) {
            return null;
        }
    }

    // Picks a uniformly random row; for example, with 4 servers, nextInt(4) gives an index from 0
    // to 3. An empty list shows a toast instead.
    public void startQuickConnection() {
        if (serversDetailList.size() > 0) {
            randomGenerator = new Random();
            int quickServerIndex = randomGenerator.nextInt(serversDetailList.size());
            startConnection(serversDetailList.get(quickServerIndex));
        } else
            Toast.makeText(getActivity(), "Server list is empty", Toast.LENGTH_LONG).show();
    }

    // Called after provisioning finishes, from any thread. All view work is moved onto the UI
    // thread, so setRecyclerView's inner Runnable runs at once.
    public void gotProvisiongResponse() {
        Log.e("ServerList", "Setting recycle view");

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The null checks cover a response that arrives before onViewCreated has found
                // noServerText; setRecyclerView sets the visibility again from the refreshed list.
                if (serversDetailList.size() > 0) {
                    if (noServerText != null)
                        noServerText.setVisibility(View.GONE);
                } else {
                    if (noServerText != null)
                        noServerText.setVisibility(View.VISIBLE);
                }

                setRecyclerView();
                // The extra posted refresh runs after the new adapter is attached, so every row is
                // bound from the refreshed list.
                serverListContainer.post(new Runnable() {
                    @Override
                    public void run() {
                        mAdapter.notifyDataSetChanged();
                    }
                });
            }
        });
    }

}
