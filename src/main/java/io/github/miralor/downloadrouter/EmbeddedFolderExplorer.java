/*
 * Shows a full-screen dialog for browsing folder locations, filtering them, creating subfolders
 * and picking one as a download destination, with every storage operation sent as a named method
 * call to the router's content-provider bridge. Bridge calls run on one background thread, and
 * their results are posted back to the main thread, which updates the Node tree and redraws
 * everything through render. A generation counter is bumped by navigation, refresh and dismiss, so
 * results from requests started earlier are dropped, and the closed flag stops all work once the
 * dialog is gone. open must be called first to build the views and load the roots; choosing a
 * folder runs validateDestination before the callback receives a Selection.
 */
package io.github.miralor.downloadrouter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * In-process folder tree explorer dialog backed by the router bridge.
 */
final class EmbeddedFolderExplorer extends Dialog {
    /**
     * Receives the chosen folder on the main thread, after validation has passed and the dialog
     * has been dismissed.
     */
    interface Callback { void onSelected(Selection selection); }

    /**
     * Holds the committed result: the destination URI string, a display label and provider, the
     * folder names from the root down to the folder, and whether the bridge reported the default
     * location.
     */
    static final class Selection {
        final String tree, label, provider; final ArrayList<String> path; final boolean isDefault;
        Selection(String t, String l, String p, ArrayList<String> pa, boolean d) { tree=t; label=l; provider=p; path=pa; isDefault=d; }
    }

    /**
     * One folder in the tree: either a local path (local true, file set) or a document inside a
     * tree URI (tree plus id). loaded and loading track its listChildren request, expanded
     * controls whether children are drawn, and error holds the last failure text, empty when there
     * is none.
     */
    static final class Node {
        boolean local, loaded, loading, expanded, grantNeeded; String name, file, tree, id, provider, error = "";
        List<Node> children = new ArrayList<>(); Node parent;
        String key() { return local ? "file://" + file : tree + "|" + id; }
        Uri destinationUri() { return local ? Uri.fromFile(new File(file)) :
            DocumentsContract.buildDocumentUriUsingTree(Uri.parse(tree), id); }
        /**
         * Serializes only what the bridge needs: null name or provider becomes an empty string,
         * local nodes carry the file path and others carry id and tree.
         */
        Bundle toBundle() { Bundle b = new Bundle(); b.putBoolean("local", local); b.putString("name", name == null ? "" : name);
            b.putString("provider", provider == null ? "" : provider); b.putBoolean("grantNeeded", grantNeeded);
            if (local) b.putString("file", file); else { b.putString("id", id); b.putString("tree", tree); } return b; }
        /**
         * Missing keys default to empty strings or false, so the string fields are never null
         * after this; state flags start cleared and children start empty.
         */
        static Node fromBundle(Bundle b, Node parent) { Node n = new Node(); n.local = b.getBoolean("local", false);
            n.name = b.getString("name", ""); n.provider = b.getString("provider", ""); n.grantNeeded = b.getBoolean("grantNeeded", false);
            n.file = b.getString("file", ""); n.id = b.getString("id", ""); n.tree = b.getString("tree", ""); n.parent = parent; return n; }
    }

    private final Activity host; private final Callback callback; private final boolean dark, saveAsDefault; private final String initialTree;
    /**
     * A single thread runs bridge calls one at a time in submission order; dismiss shuts it down.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler ui = new Handler(Looper.getMainLooper());
    private final List<Node> roots = new ArrayList<>();
    /**
     * focus is the node whose subtree fills the list; selected is the highlighted node that Use
     * would commit, and it may sit below focus.
     */
    private Node focus, selected; private EditText searchBox; private LinearLayout rows, crumbs; private ScrollView scroll; private HorizontalScrollView pathScroll;
    /**
     * generation is captured by each request and compared on return to discard stale results;
     * checking is true while a destination is being validated and blocks most actions.
     */
    private TextView locationBtn, refreshBtn, newFolderBtn, chooseBtn, upBtn, messageView; private int generation; private boolean closed, checking;
    /**
     * Remembers the selection the breadcrumb bar was last scrolled for, so the bar only jumps to
     * its end when the selection changes.
     */
    private String lastCrumbKey = ""; private final int bg, surface, ink, muted, accent, tint;

    EmbeddedFolderExplorer(Activity activity, String initialTree, boolean saveAsDefault, Callback callback) {
        super(activity); this.host = activity; this.callback = callback; this.initialTree = initialTree == null ? "" : initialTree; this.saveAsDefault = saveAsDefault;
        // Night mode is read from the current configuration's ui mode bits and chooses between the
        // two palettes below.
        dark = (activity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        bg = Color.parseColor(dark ? "#131816" : "#F4F6F2"); surface = Color.parseColor(dark ? "#1E2522" : "#FFFFFF");
        ink = Color.parseColor(dark ? "#EDF3EE" : "#1B241E"); muted = Color.parseColor(dark ? "#9AA8A0" : "#5E6B63");
        accent = Color.parseColor(dark ? "#A8C7FA" : "#1A73E8"); tint = Color.parseColor(dark ? "#223044" : "#E8F0FE");
    }

    /**
     * Converts density-independent units to whole pixels; at density 2.5, dp(18) is 45.
     */
    private int dp(float v) { return Math.round(v * host.getResources().getDisplayMetrics().density); }
    private GradientDrawable shape(int color, int radius) { GradientDrawable d = new GradientDrawable(); d.setColor(color); d.setCornerRadius(dp(radius)); return d; }
    /**
     * The ripple colour is the ink colour's RGB with alpha 0x22, a faint overlay, and the opaque
     * mask of the same radius keeps the ripple inside the rounded corners.
     */
    private Drawable ripple(int color, int radius) { return new RippleDrawable(ColorStateList.valueOf((ink & 0xffffff) | 0x22000000), shape(color, radius), shape(Color.WHITE, radius)); }
    private TextView text(String s, int size, boolean bold, int color) {
        TextView tv = new TextView(host); tv.setText(s); tv.setTextSize(size); tv.setTextColor(color);
        tv.setTypeface(Typeface.create(bold ? "sans-serif-medium" : "sans-serif", Typeface.NORMAL)); tv.setIncludeFontPadding(false); return tv;
    }
    private TextView button(String s, int bgc, int fg) {
        TextView b = text(s, 14, true, fg); b.setGravity(Gravity.CENTER); b.setBackground(ripple(bgc, 14)); b.setPadding(dp(12),0,dp(12),0); return b;
    }
    private LinearLayout col() { LinearLayout l = new LinearLayout(host); l.setOrientation(LinearLayout.VERTICAL); return l; }
    private LinearLayout row() { LinearLayout l = new LinearLayout(host); l.setOrientation(LinearLayout.HORIZONTAL); return l; }
    private void gap(LinearLayout p, int h) { p.addView(new View(host), new LinearLayout.LayoutParams(1, dp(h))); }
    /**
     * Every call site runs this on the worker thread. A null reply and a non-empty "error" string
     * both become IllegalStateException, so callers handle them in one catch.
     */
    private Bundle bridge(String method, Bundle args) throws Exception {
        Bundle r = host.getContentResolver().call(RouterBridgeProvider.URI, method, null, args);
        if (r == null) throw new IllegalStateException("Download Router bridge unavailable");
        String err = r.getString("error"); if (err != null && !err.isEmpty()) throw new IllegalStateException(err);
        return r;
    }

    /**
     * Every view must exist before show and before the roots load posts back, because render and
     * the listeners touch them without null checks.
     */
    void open() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = col(); root.setPadding(dp(18),dp(18),dp(18),dp(16)); root.setBackground(shape(bg, 22));
        LinearLayout header = row(); header.setGravity(Gravity.CENTER_VERTICAL);
        header.addView(text("Choose folder", 21, true, ink), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        TextView downloads = button("Downloads", tint, accent);
        LinearLayout.LayoutParams downloadsParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(38)); downloadsParams.rightMargin = dp(8); header.addView(downloads, downloadsParams);
        downloads.setOnClickListener(v -> chooseDefaultDownloads());
        TextView close = button("✕", surface, ink); close.setContentDescription("Close");
        header.addView(close, new LinearLayout.LayoutParams(dp(40), dp(40))); close.setOnClickListener(v -> dismiss());
        root.addView(header); gap(root, 12);

        locationBtn = button("Loading locations…  ▾", surface, ink);
        root.addView(locationBtn, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(46))); locationBtn.setOnClickListener(v -> showLocationsMenu());
        gap(root, 8);

        pathScroll = new HorizontalScrollView(host); pathScroll.setHorizontalScrollBarEnabled(false);
        crumbs = row(); crumbs.setGravity(Gravity.CENTER_VERTICAL); pathScroll.addView(crumbs);
        root.addView(pathScroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(38)));

        LinearLayout actions = row();
        upBtn = button("↑ Up", surface, accent); refreshBtn = button("↻ Refresh", surface, accent); newFolderBtn = button("＋ Folder", surface, accent);
        LinearLayout.LayoutParams upParams = new LinearLayout.LayoutParams(0, dp(42), 1f); upParams.rightMargin = dp(6); actions.addView(upBtn, upParams);
        LinearLayout.LayoutParams refreshParams = new LinearLayout.LayoutParams(0, dp(42), 1f); refreshParams.rightMargin = dp(6); actions.addView(refreshBtn, refreshParams);
        LinearLayout.LayoutParams newFolderParams = new LinearLayout.LayoutParams(0, dp(42), 1f); actions.addView(newFolderBtn, newFolderParams);
        root.addView(actions);
        // Roots have no parent, so Up does nothing at the top of a location.
        upBtn.setOnClickListener(v -> { if (focus != null && focus.parent != null) navigate(focus.parent, false); });
        refreshBtn.setOnClickListener(v -> doForceRefresh());
        newFolderBtn.setOnClickListener(v -> promptNewFolder());
        gap(root, 10);

        searchBox = new EditText(host); searchBox.setSingleLine(true); searchBox.setTextSize(14); searchBox.setTextColor(ink); searchBox.setHintTextColor(muted);
        searchBox.setHint("Filter folders"); searchBox.setPadding(dp(14),0,dp(14),0); searchBox.setBackground(shape(surface, 12));
        // Each keystroke redraws only the rows, not the buttons or breadcrumbs.
        searchBox.addTextChangedListener(new TextWatcher(){ public void beforeTextChanged(CharSequence s,int a,int b,int c){} public void onTextChanged(CharSequence s,int a,int b,int c){ renderRows(); } public void afterTextChanged(Editable e){} });
        root.addView(searchBox, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(44)));
        gap(root, 10);

        scroll = new ScrollView(host); scroll.setFillViewport(true); rows = col(); scroll.addView(rows);
        // Zero height with weight 1 lets the list take whatever height is left after the fixed
        // controls.
        root.addView(scroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        gap(root, 8);

        messageView = text("Connecting locations…", 12, false, muted); messageView.setMaxLines(3); root.addView(messageView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
        gap(root, 10);

        chooseBtn = button("Select a folder", accent, dark ? Color.parseColor("#0B1628") : Color.WHITE);
        root.addView(chooseBtn, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(50))); chooseBtn.setOnClickListener(v -> commitSelection());
        setContentView(root); show();
        if (getWindow() != null) {
            // The window is made transparent and full size; the insets listener then replaces the
            // initial padding with a base margin plus the system bar insets, so content stays
            // clear of the status and navigation bars.
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
            getWindow().getDecorView().setOnApplyWindowInsetsListener((view, insets) -> {
                Insets s = insets.getInsets(WindowInsets.Type.systemBars()); root.setPadding(dp(18)+s.left, dp(14)+s.top, dp(18)+s.right, dp(14)+s.bottom); return insets;
            });
            getWindow().getDecorView().requestApplyInsets();
        }
        // Roots are converted to parentless nodes off the main thread; the posted update checks
        // closed because the dialog may already be gone.
        worker.execute(() -> {
            try {
                Bundle reply = bridge("listRoots", new Bundle()); ArrayList<Bundle> raw = reply.getParcelableArrayList("roots");
                ArrayList<Node> out = new ArrayList<>(); if (raw != null) for (Bundle b : raw) out.add(Node.fromBundle(b, null));
                ui.post(() -> { if (closed) return; roots.clear(); roots.addAll(out);
                    if (roots.isEmpty()) { locationBtn.setText("No locations"); messageView.setText("No accessible locations. Check storage access and LSPosed scope."); } else selectInitialRoot(); });
            } catch (Exception e) { ui.post(() -> { if (closed) return; locationBtn.setText("Locations unavailable"); messageView.setText("Could not load locations: " + e.getMessage()); }); }
        });
    }

    /**
     * Skips the tree entirely: builds a local node for the public Downloads directory and commits
     * it at once with a fixed two-name path.
     */
    private void chooseDefaultDownloads() {
        if (checking) return;
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        Node local = new Node(); local.local = true; local.file = downloads.getAbsolutePath(); local.name = "Downloads"; local.provider = "On device";
        ArrayList<String> path = new ArrayList<>(); path.add("Internal storage"); path.add("Download"); commitNode(local, path);
    }

    /**
     * Picks the root that contains the saved destination. Local roots match a file URI whose path
     * starts with the root path; other roots need the same authority and then either an id prefix
     * or, for one specific authority, equal FolderAccess.account values. The bridge's ancestry
     * call then rebuilds the branch from that root down to the saved folder.
     */
    private void selectInitialRoot() {
        Uri saved = initialTree.isEmpty() ? null : Uri.parse(initialTree); Node target = null;
        if (saved != null) for (Node r : roots) {
            if (r.local && "file".equals(saved.getScheme()) && saved.getPath() != null && saved.getPath().startsWith(r.file)) { target = r; break; }
            if (!r.local && !"file".equals(saved.getScheme()) && saved.getAuthority() != null) if (saved.getAuthority().equals(Uri.parse(r.tree).getAuthority())) {
                String saveId = FolderAccess.id(saved);
                if (saveId.startsWith(r.id) || ("com.google.android.apps.docs.storage".equals(saved.getAuthority()) && FolderAccess.account(saveId).equals(FolderAccess.account(r.id)))) { target = r; break; }
            }
        }
        // Only reached when roots is non-empty, so get(0) is present; discarding saved makes the
        // code below just expand the root.
        if (target == null) { target = roots.get(0); saved = null; }
        // The captured generation lets a tap elsewhere, made before ancestry returns, cancel this
        // restore.
        final Node saveNode = target; final Uri savedUri = saved; final int g = ++generation; focus = target; selected = target; render();
        if (saved == null) { target.expanded = true; loadNode(target, false); return; }
        messageView.setText(target.local ? "Opening folder…" : "Syncing Google Drive…");
        worker.execute(() -> {
            try {
                Bundle args = new Bundle(); args.putBundle("root", saveNode.toBundle()); args.putString("target", savedUri.toString());
                ArrayList<Bundle> raw = bridge("ancestry", args).getParcelableArrayList("chain"); ArrayList<Node> chain = new ArrayList<>();
                // Entry 0 of the chain is taken to be the root itself and replaced by saveNode;
                // each later entry becomes the only child of the one before it, marked expanded. A
                // chain of three entries gives root › A › B.
                if (raw != null && !raw.isEmpty()) { chain.add(saveNode); Node p = saveNode; for (int i = 1; i < raw.size(); i++) {
                    Node n = Node.fromBundle(raw.get(i), p); p.expanded = true; p.children.clear(); p.children.add(n); chain.add(n); p = n; } }
                // Focus goes to the saved folder's parent so the folder appears among its
                // siblings; with the three-entry example, selected is B and focus is A, while a
                // single entry leaves both on the root.
                ui.post(() -> { if (closed || g != generation) return; if (!chain.isEmpty()) { selected = chain.get(chain.size()-1); focus = chain.size() >= 2 ? chain.get(chain.size()-2) : chain.get(0); }
                    // Focus is still unloaded here, so this unforced load lists its real children;
                    // the merge keeps the existing child node when keys match, so the selected
                    // object stays in the tree.
                    messageView.setText("Tap a name to select, › to open, or ↻ Refresh to sync."); focus.expanded = true; loadNode(focus, false); render(); });
            } catch (Exception e) {
                // On failure the root is shown and reloaded with force instead.
                ui.post(() -> { if (closed || g != generation) return; messageView.setText("Saved folder not found (" + e.getMessage() + "). Showing root."); focus = saveNode; selected = saveNode; focus.expanded=true; loadNode(focus,true); render(); });
            }
        });
    }

    private void showLocationsMenu() {
        if (roots.isEmpty() || checking) return; PopupMenu m = new PopupMenu(host, locationBtn);
        // Each item id is the root's index, which the click listener uses to look the root up
        // again.
        for (int i=0;i<roots.size();i++) { Node n=roots.get(i); m.getMenu().add(0,i,i,n.name+(n.local?"":" — "+n.provider)); }
        m.setOnMenuItemClickListener(item -> { navigate(roots.get(item.getItemId()), false); return true; }); m.show();
    }

    /**
     * Clearing the filter redraws the rows through the text watcher; the bumped generation drops
     * replies still pending for the previous view, and the folder is listed only if it is unloaded
     * or force is set.
     */
    private void navigate(Node n, boolean force) {
        if (checking) return; generation++; focus=n; selected=n; searchBox.setText(""); n.expanded=true;
        if (force || !n.loaded) { n.loaded=false; n.loading=false; loadNode(n,force); } render(); scroll.scrollTo(0,0);
    }

    /**
     * The reset target is the selected node when it is an expanded non-root folder, otherwise
     * focus, but the forced reload always starts at focus. Because a forced merge uses fresh nodes
     * that keep only their expansion, and loadNode then reloads every expanded child, the refresh
     * reaches every expanded branch below focus, and the selection key is used to find the
     * selected folder again.
     */
    private void doForceRefresh() {
        if (focus == null || checking) return;
        generation++; Node selectedBefore = selected;
        Node t = selected != null && selected.parent != null && selected.expanded ? selected : focus;
        t.loading=false; t.loaded=false; t.error=""; if (t!=focus) { focus.loading=false; focus.loaded=false; focus.error=""; }
        messageView.setText(t.local ? "Refreshing…" : "Syncing latest folders from Google Drive…");
        loadNode(focus,true,selectedBefore!=null?selectedBefore.key():null); render();
    }

    private void loadNode(Node n, boolean force) { loadNode(n,force,null); }
    /**
     * Does nothing if the dialog is closed, a load is running, or the node is already loaded and
     * force is off.
     */
    private void loadNode(Node n, boolean force, String preserveSelectionKey) {
        if (closed || n.loading || (!force && n.loaded)) return;
        n.loading=true; n.error=""; int g=generation;
        if (!n.local && force) messageView.setText("Syncing “"+n.name+"” with cloud…");
        render();
        worker.execute(() -> {
            try {
                Bundle args = n.toBundle(); args.putBoolean("forceRefresh",force); Bundle r = bridge("listChildren", args);
                String tree = r.getString("tree"); ArrayList<Bundle> raw = r.getParcelableArrayList("children"); ArrayList<Node> fresh = new ArrayList<>();
                if (raw != null) for (Bundle b: raw) fresh.add(Node.fromBundle(b,n));
                ui.post(() -> {
                    if (closed || g!=generation) { n.loading=false; return; }
                    // A non-empty tree in the reply replaces the node's tree and clears
                    // grantNeeded.
                    if (tree!=null && !tree.isEmpty()) { n.tree=tree; n.grantNeeded=false; }
                    Map<String,Node> old = new HashMap<>(); for (Node c: n.children) old.put(c.key(),c);
                    ArrayList<Node> merged = new ArrayList<>();
                    // Unforced merges keep the prior object and only update its name, so its
                    // children and state survive; forced merges use the fresh object but carry
                    // over expansion. Children missing from the reply are dropped.
                    for (Node c: fresh) { Node prior = old.get(c.key()); if (prior!=null && !force) { prior.name=c.name; merged.add(prior); } else { if (prior!=null && prior.expanded) c.expanded=true; merged.add(c); } }
                    n.children=merged; n.loaded=true; n.loading=false;
                    // The preserved key is searched from focus; if it is gone, selection falls
                    // back to focus.
                    if (preserveSelectionKey != null) { Node keep=findByKey(focus, preserveSelectionKey); selected = keep==null ? focus : keep; }
                    messageView.setText(n.local ? "Folder list updated." : "Synced with Google Drive.");
                    // Expanded children that are not loaded are loaded in turn with the same force
                    // and key, which is how a refresh moves down the open branches.
                    for (Node c : merged) if (c.expanded && !c.loaded && !c.loading) loadNode(c, force, preserveSelectionKey);
                    render();
                });
            } catch (Exception e) {
                ui.post(() -> {
                    // Falling back to the exception class name keeps error non-empty after a
                    // failure, which drawNode relies on to show the retry row.
                    n.loading=false; if (closed || g!=generation) return; n.error=e.getMessage()!=null?e.getMessage():e.getClass().getSimpleName();
                    messageView.setText("Refresh failed: "+n.error); render();
                });
            }
        });
    }

    /**
     * Depth-first search in pre-order over loaded children; the first match wins.
     */
    private Node findByKey(Node node, String key) { if (node == null || key == null) return null; if (key.equals(node.key())) return node; for (Node c : node.children) { Node r = findByKey(c, key); if (r != null) return r; } return null; }

    private Node rootOf(Node n) { while (n!=null && n.parent!=null) n=n.parent; return n; }
    private void render() {
        // Rebuilds every control from focus, selected and checking; all buttons are disabled while
        // checking.
        if (closed) return; locationBtn.setText(focus==null?"Locations  ▾":rootOf(focus).name+"  ▾");
        upBtn.setEnabled(focus!=null && focus.parent!=null && !checking); refreshBtn.setEnabled(focus!=null && !checking); newFolderBtn.setEnabled(selected!=null && !checking);
        chooseBtn.setEnabled(selected!=null && !checking); chooseBtn.setAlpha(selected!=null && !checking ? 1f : .5f);
        if (checking) chooseBtn.setText("Verifying folder…"); else if (selected==null) chooseBtn.setText("Select a folder"); else chooseBtn.setText("Use “"+selected.name+"”");
        renderCrumbs(); renderRows();
    }
    private void renderCrumbs() {
        // Walks parent links from selected and inserts at the front, so the root comes first.
        crumbs.removeAllViews(); ArrayList<Node> path = new ArrayList<>(); for(Node n=selected; n!=null; n=n.parent) path.add(0,n);
        for(int i=0;i<path.size();i++){ if(i>0) crumbs.addView(text(" › ",13,false,muted)); Node n=path.get(i); TextView t=text(n.name,13,n==selected,accent); t.setPadding(dp(4),dp(8),dp(4),dp(8)); t.setOnClickListener(v->navigate(n,false)); crumbs.addView(t); }
        // The scroll to the right end is posted so it runs after the new crumbs have been laid
        // out.
        String key = selected == null ? "" : selected.key(); if (!key.equals(lastCrumbKey)) { lastCrumbKey = key; pathScroll.post(() -> pathScroll.fullScroll(HorizontalScrollView.FOCUS_RIGHT)); }
    }
    /**
     * A node matches when its name contains the needle or any loaded descendant matches; an empty
     * needle matches everything. The caller has already lowercased the needle.
     */
    private boolean matches(Node n, String needle){ if(needle.isEmpty()||n.name.toLowerCase(Locale.ROOT).contains(needle)) return true; for(Node c:n.children) if(matches(c,needle)) return true; return false; }
    private void renderRows(){ rows.removeAllViews(); if(focus==null) return; String q=searchBox.getText().toString().trim().toLowerCase(Locale.ROOT); drawNode(focus,0,q); if(rows.getChildCount()==0) addNote("No matching folders",0); }
    /**
     * Indent grows by 14dp per level, capped at 120dp, so depth 9 gives 120 rather than 126. Each
     * row has a toggle, a name that selects and an arrow that opens.
     */
    private void drawNode(Node n,int depth,String q){ if(!matches(n,q)) return; LinearLayout line=row(); line.setGravity(Gravity.CENTER_VERTICAL); line.setPadding(dp(Math.min(depth*14,120)),0,dp(4),0); line.setBackground(ripple(n==selected?tint:surface,12)); LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(48)); lp.bottomMargin=dp(4); rows.addView(line,lp);
        // Expanding starts an unforced load, which does nothing if the children are already
        // loaded.
        TextView e=text(n.loading?"…":(n.expanded?"▾":"▸"),17,true,accent); e.setGravity(Gravity.CENTER); line.addView(e,new LinearLayout.LayoutParams(dp(36),ViewGroup.LayoutParams.MATCH_PARENT)); e.setOnClickListener(v->{ if(checking) return; n.expanded=!n.expanded; if(n.expanded)loadNode(n,false); renderRows(); });
        TextView name=text(n.name,14,n==selected,n==selected?accent:ink); name.setSingleLine(true); name.setEllipsize(TextUtils.TruncateAt.END); name.setPadding(dp(6),dp(12),dp(6),dp(12)); line.addView(name,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.MATCH_PARENT,1f)); name.setOnClickListener(v->{ if(checking) return; selected=n; messageView.setText("Selected “"+n.name+"”"); render(); });
        TextView open=text(n==selected?"✓  ›":"›",16,true,accent); open.setGravity(Gravity.CENTER); line.addView(open,new LinearLayout.LayoutParams(dp(44),ViewGroup.LayoutParams.MATCH_PARENT)); open.setOnClickListener(v->navigate(n,false));
        // Children are drawn when the node is expanded or a filter is active, so filtering
        // searches loaded branches even when collapsed. The status note shows loading first, then
        // error, whose tap forces a reload, then an empty-folder note.
        if(n.expanded||!q.isEmpty()){ if(n.loading) addNote(n.local?"Loading…":"Syncing folders…",depth+1); else if(!n.error.isEmpty()){ TextView err=addNote(n.error+" · Tap to retry",depth+1); err.setTextColor(accent); err.setOnClickListener(v->{n.loaded=false; loadNode(n,true);}); } else if(n.loaded&&n.children.isEmpty()) addNote("No subfolders",depth+1); for(Node c:n.children) drawNode(c,depth+1,q); }
    }
    private TextView addNote(String s,int depth){ TextView t=text(s,12,false,muted); t.setPadding(dp(Math.min(depth*14,120)+12),dp(10),dp(8),dp(10)); rows.addView(t); return t; }
    /**
     * The Create listener is replaced once the dialog is shown, so an empty name keeps the dialog
     * open, and the button stays disabled while the request runs. On success the new node is
     * appended and the parent is reloaded with force using the new node's key, so the created
     * folder stays selected after the merge.
     */
    private void promptNewFolder(){ if(selected==null||checking) return; Node parent=selected; EditText input=new EditText(host); input.setSingleLine(true); input.setHint("Folder name"); input.setPadding(dp(16),dp(12),dp(16),dp(12)); AlertDialog dialog=new AlertDialog.Builder(host).setTitle("New folder in “"+parent.name+"”").setView(input).setNegativeButton("Cancel",null).setPositiveButton("Create",null).create(); dialog.setOnShowListener(d->dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v->{ String name=input.getText().toString().trim(); if(name.isEmpty()){ input.setError("Enter a name"); return; } dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false); worker.execute(()->{ try { Bundle args=new Bundle(); args.putBundle("parent",parent.toBundle()); args.putString("name",name); Node created=Node.fromBundle(bridge("createFolder",args).getBundle("node"),parent); ui.post(()->{ if(closed) return; dialog.dismiss(); parent.children.add(created); parent.expanded=true; parent.loaded=false; selected=created; loadNode(parent,true,created.key()); render(); }); } catch(Exception e){ ui.post(()->{ input.setError(e.getMessage()); dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true); }); } }); })); dialog.show(); }
    /**
     * Builds the names from the root down to the selected folder.
     */
    private void commitSelection(){ if(selected==null||checking) return; ArrayList<String> path=new ArrayList<>(); for(Node n=selected;n!=null;n=n.parent) path.add(0,n.name); commitNode(selected,path); }
    /**
     * checking blocks other actions until validation returns. The destination is the tree the
     * bridge returns, or else the node's own URI; when the bridge reports isDefault, the label and
     * provider become Downloads and On device. A failure clears checking and shows the message.
     */
    private void commitNode(Node n, ArrayList<String> path) { checking=true; messageView.setText("Checking write access…"); render(); worker.execute(() -> { try { Bundle args=new Bundle(); args.putBundle("node", n.toBundle()); args.putStringArrayList("path", path); args.putBoolean("saveAsDefault", saveAsDefault); Bundle out=bridge("validateDestination", args); String tree=out.getString("tree", n.destinationUri().toString()); boolean isDefault=out.getBoolean("isDefault", false); Selection sel=new Selection(tree, isDefault ? "Downloads" : n.name, isDefault ? "On device" : n.provider, path, isDefault); ui.post(()->{ if(closed) return; dismiss(); if(callback!=null) callback.onSelected(sel); }); } catch(Exception e){ ui.post(()->{ if(closed) return; checking=false; messageView.setText("Folder check failed: "+e.getMessage()); render(); }); } }); }
    /**
     * Setting closed and bumping generation make pending posts return early; shutdownNow
     * interrupts the worker.
     */
    @Override public void dismiss(){ closed=true; generation++; worker.shutdownNow(); super.dismiss(); }
    /**
     * Back moves up to the parent folder first and only closes from a root; it is ignored while
     * validation runs.
     */
    @Override public void onBackPressed(){ if(checking) return; if(focus!=null&&focus.parent!=null) navigate(focus.parent,false); else super.onBackPressed(); }
}
