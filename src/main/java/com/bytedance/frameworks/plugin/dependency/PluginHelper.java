/*
 * Decides which version of each plugin to load by collecting candidate descriptors from three
 * places: plugins shipped with the host, installed plugin APKs under the plugin base directory,
 * and files in the download directory. pluginInitialize groups installed and downloaded candidates
 * by package through mergeAndSort, drops those the host-shipped copy outranks, and asks each
 * PluginNode for the first version that passes check. It then hands the winners, plus host plugins
 * left unmatched, to PluginHouse.mergeAll. Each descriptor is read by parseDependency from a JSON
 * "plugin.dps" asset, with the archive's own package name and version code filling gaps. check
 * walks dependOnPlugins recursively, tracking the current path and grouping cycles into Circular
 * objects.
 */
package com.bytedance.frameworks.plugin.dependency;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;

import com.bytedance.frameworks.plugin.PluginApplication;
import com.bytedance.frameworks.plugin.core.MetaManager;
import com.bytedance.frameworks.plugin.core.PluginContext;
import com.bytedance.frameworks.plugin.pm.PluginHouse;
import com.bytedance.frameworks.plugin.util.FileUtils;
import com.bytedance.frameworks.plugin.util.IOUtils;
import com.bytedance.frameworks.plugin.util.PackageVerifyer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONObject;

public class PluginHelper {

    private static final String TAG = PluginHelper.class.getSimpleName();

    /**
     * Asset name of the JSON dependency descriptor, read both from the host's own assets and from
     * inside each plugin archive.
     */
    private static final String NAME_DPS = "plugin.dps";

    /**
     * Entry prefix used to find a host-shipped plugin inside the host APK when it is absent from
     * the app's lib directory.
     */
    public static final String PREFIX_LIB_PLUGIN = "lib/armeabi/";

    private static PluginHelper sInstance;

    private PluginHelper() {

    }

    /**
     * Lazily creates the single instance, testing again inside the class lock so that concurrent
     * first calls build only one object.
     */
    public static PluginHelper getInstance() {
        if (sInstance == null) {
            synchronized (PluginHelper.class) {
                if (sInstance == null) {
                    sInstance = new PluginHelper();
                }
            }
        }
        return sInstance;
    }

    /**
     * A null house returns at once. Host plugins are read first because both the pruning loop and
     * the load check compare candidates against them. Installed candidates are added before
     * downloaded ones, so an installed copy is already in a node when a downloaded copy of the
     * same version arrives, and the downloaded one is placed after it.
     */
    public void pluginInitialize(PluginHouse pluginHouse, int type) {
        if (pluginHouse == null) {
            return;
        }
        long start = System.currentTimeMillis();

        List<PluginAttribute> restulList = new ArrayList<>();

        List<PluginAttribute> inHosts = getHostPluginAttibutes(pluginHouse, type);

        List<PluginAttribute> usefuls = new ArrayList<>();
        List<PluginAttribute> installs = getInstalledPluginAttributes(pluginHouse, type);
        if (installs != null && !installs.isEmpty()) {
            usefuls.addAll(installs);
        }
        List<PluginAttribute> downloads = getDownloadPluginAttributes(pluginHouse, type);

        if (downloads != null && !downloads.isEmpty()) {
            usefuls.addAll(downloads);
        }

        List<PluginNode> pluginNode = mergeAndSort(usefuls);

        // A candidate whose package also ships with the host is removed and its file deleted when
        // its version code is lower, or equal but not INSTALLED. The index steps back after each
        // removal because remove shifts later items down. Example: host v5 and node [downloaded
        // v5, installed v4] loses both entries and is then dropped.
        for (int i = 0; pluginNode != null && i < pluginNode.size(); i++) {
            PluginNode node = pluginNode.get(i);
            for (int j = 0; node != null && node.mVersionList != null && (j < node.mVersionList.size()); j++) {
                PluginAttribute attribute = node.mVersionList.get(j);
                PluginAttribute removeAttr = null;
                for (PluginAttribute inHost : inHosts) {
                    if (TextUtils.equals(inHost.mPackageName, attribute.mPackageName)) {
                        removeAttr = inHost;
                        break;
                    }
                }
                if (removeAttr != null
                        && (attribute.mVersionCode < removeAttr.mVersionCode || (attribute.mVersionCode == removeAttr.mVersionCode && attribute.mLifeCycle != PluginAttribute.LifeCycle.INSTALLED))) {
                    node.mVersionList.remove(attribute);
                    File file = new File(attribute.mPluginPath);
                    if (file.exists()) {
                        file.delete();
                    }
                    j--;
                }
            }
            // An emptied node is removed and i steps back so that the node shifted into its slot
            // is not skipped.
            if (node.mVersionList.isEmpty()) {
                pluginNode.remove(node);
                i--;
            }
        }
        // Holds the most recent accepted plugin king, which is passed to later nodes as the root
        // for checkHostVersion. Nodes first created for a king attribute sit at the front, so a
        // king is normally resolved before the others.
        PluginAttribute last = null;
        // Deletes the files of versions that a node passes over once it has found a loadable one;
        // empty paths and missing files are ignored.
        PluginNode.DeleteCallback callback = new PluginNode.DeleteCallback() {
            @Override
            public void delete(String path) {
                if (TextUtils.isEmpty(path)) {
                    return;
                }
                File file = new File(path);
                if (file.exists()) {
                    file.delete();
                }
            }
        };
        // Each node contributes at most one version. Check flags set here persist on the
        // attributes, so later nodes reuse them.
        for (PluginNode node : pluginNode) {
            PluginAttribute attribute = node.getCanLoadPlugin(inHosts, pluginNode, last, callback);
            if (attribute != null) {
                restulList.add(attribute);
                if (attribute.mPluginKing) {
                    last = attribute;
                }
            }
        }
        // Host plugins with no chosen version of the same package are appended, so the
        // host-shipped copy is used when no installed or downloaded one won.
        for (PluginAttribute plugin : inHosts) {
            boolean find = false;
            for (PluginAttribute result : restulList) {
                if (TextUtils.equals(result.mPackageName, plugin.mPackageName)) {
                    find = true;
                    break;
                }
            }
            if (!find) {
                restulList.add(plugin);
            }
        }

        pluginHouse.mergeAll(restulList);
        Log.d(TAG, "pluginInitialize cost time : " + (System.currentTimeMillis() - start) + " ms");
    }

    /**
     * 按包名把同一插件的各个版本合并到一个节点中，节点内按版本号从高到低排列（版本相同时已安装的排在前面）。
     * 如果是插件王，需要把它放到第一条。
     */

    private List<PluginNode> mergeAndSort(List<PluginAttribute> usefuls) {
        // Nodes are found by a linear search over all existing versions. Only the first attribute
        // seen for a package decides where its node goes: at the front if that attribute is a
        // plugin king, otherwise at the end.
        List<PluginNode> pluginNodes = new ArrayList<>(usefuls.size());
        for (PluginAttribute attr : usefuls) {
            PluginNode match = null;
            for (PluginNode node : pluginNodes) {
                boolean found = false;
                for (PluginAttribute inner : node.mVersionList) {
                    if (TextUtils.equals(attr.mPackageName, inner.mPackageName)) {
                        found = true;
                        break;
                    }
                }
                if (found) {
                    match = node;
                    break;
                }
            }
            if (match == null) {
                match = new PluginNode();
                match.mVersionList = new ArrayList<>(2);
                if (attr.mPluginKing) {
                    pluginNodes.add(0, match);
                } else {
                    pluginNodes.add(match);
                }
            }

            // The new version goes before the first entry with a lower version code, or before an
            // equal one when the new version is INSTALLED, and otherwise at the end. Example: [v7,
            // v5] plus v6 gives [v7, v6, v5]. A downloaded v5 is then appended after v5, while an
            // installed v5 goes before it.
            int target = match.mVersionList.size();
            for (int j = 0; j < match.mVersionList.size(); j++) {
                PluginAttribute inner = match.mVersionList.get(j);
                if (inner.mVersionCode < attr.mVersionCode
                        || (inner.mVersionCode == attr.mVersionCode && attr.mLifeCycle == PluginAttribute.LifeCycle.INSTALLED)) {
                    target = j;
                    break;
                }
            }
            match.mVersionList.add(target, attr);
        }
        return pluginNodes;
    }

    /**
     * Only attributes with bit 1 of mPluginType set and a non-empty name are resolved. The file is
     * taken from dataDir/lib/<name> when present. Otherwise it is extracted from the host APK's
     * lib/armeabi/<name> entry into files/ssLib/<name>. The host APK is opened at most once,
     * lazily, and closed in finally.
     */
    private List<PluginAttribute> getHostPluginAttibutes(PluginHouse pluginHouse, int type) {
        long start = System.currentTimeMillis();
        ZipFile hostApk = null;
        try {
            String libRootPath = PluginApplication.getAppContext().getApplicationInfo().dataDir
                    + "/lib/";

            // The empty-house check runs before the host APK can be opened, so nothing needs
            // closing on this path.
            if (pluginHouse == null || pluginHouse.isEmpty()) {
                return Collections.emptyList();
            }

            String name;
            File file;
            PluginAttribute attribute;
            List<PluginAttribute> result = new ArrayList<>();
            Iterator<PluginAttribute> iterator = pluginHouse.getPluginAttributes(type)
                    .iterator();
            while (iterator != null && iterator.hasNext()) {
                name = null;
                attribute = iterator.next();
                // bit 1 of the plugin type marks a plugin shipped inside the host
                if (attribute != null && (attribute.mPluginType & 1) != 0 && !TextUtils.isEmpty(attribute.mPluginName)) {
                    file = new File(libRootPath, attribute.mPluginName);
                    if (!file.exists()) {
                        if (hostApk == null) {
                            hostApk = new ZipFile(
                                    PluginApplication.getAppContext().getApplicationInfo().sourceDir);
                        }
                        ZipEntry entry = hostApk.getEntry(
                                PREFIX_LIB_PLUGIN + attribute.mPluginName);
                        if (entry != null) {
                            File libRoot = new File(PluginApplication.getAppContext().getFilesDir(), "ssLib");
                            File libFile = new File(libRoot, attribute.mPluginName);
                            if (!libFile.getParentFile().exists()) {
                                libFile.getParentFile().mkdirs();
                            }
                            try {
                                // The file is extracted only when the copy is missing or its
                                // length differs from the entry's uncompressed size, so an
                                // unchanged copy is reused. If the copy throws, name stays null
                                // and the plugin is skipped.
                                if (!libFile.exists() || libFile.length() != entry.getSize()) {
                                    IOUtils.copyFile(hostApk, entry, libFile);
                                }
                                name = libFile.getPath();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        name = file.getPath();
                    }
                    if (name != null) {
                        PluginAttribute innerAttr = parseDependency(new File(name));
                        if (innerAttr != null) {
                            result.add(innerAttr);
                        }
                    }
                }
            }
            Log.d(TAG, "getHostPluginAttibutes cost time " + (System.currentTimeMillis() - start) + " ms");
            return result;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (hostApk != null) {
                    hostApk.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return Collections.emptyList();
    }

    /**
     * An APK counts only if its path contains one of the house's package names as a substring. It
     * is kept, marked INSTALLED, only when MetaManager reports that installation of that package
     * and version is complete.
     */
    private List<PluginAttribute> getInstalledPluginAttributes(PluginHouse pluginHouse, int type) {
        if (pluginHouse == null) {
            return Collections.emptyList();
        }
        List<PluginAttribute> result = new ArrayList<>();
        String baseDir = PluginContext.getBaseDir();

        File baseDirFile = new File(baseDir);
        // Pruning runs before the scan so that deleted directories are not searched for APKs.
        clearFutileFiles(baseDirFile);
        List<File> apkFileList = treeApkFile(baseDirFile);
        List<String> packageNames = new ArrayList<>();
        List<PluginAttribute> hostPlugins = pluginHouse.getPluginAttributes(type);
        for (PluginAttribute attribute : hostPlugins) {
            if (attribute == null || TextUtils.isEmpty(attribute.mPackageName)) {
                continue;
            }
            packageNames.add(attribute.mPackageName);
        }

        for (int i = 0; apkFileList != null && i < apkFileList.size(); i++) {
            File file = apkFileList.get(i);
            if (file == null || !file.exists()) {
                continue;
            }
            boolean find = false;
            for (String packageName : packageNames) {
                if (file.getPath() == null) {
                    continue;
                }
                if (file.getPath().contains(packageName)) {
                    find = true;
                    break;
                }
            }
            if (find) {
                PluginAttribute pluginAttribute = parseDependency(file);
                pluginAttribute.mLifeCycle = PluginAttribute.LifeCycle.INSTALL_FAILED;
                if (pluginAttribute != null) {
                    if (MetaManager.getInst().checkInstallComplete(pluginAttribute.mPackageName, pluginAttribute.mVersionCode)) {
                        pluginAttribute.mLifeCycle = PluginAttribute.LifeCycle.INSTALLED;
                        result.add(pluginAttribute);
                    }
                }
            }
        }

        return result;
    }

    /**
     * Works two levels down. For each child of the base directory, every entry whose name neither
     * starts with "version-" nor equals "data" is deleted recursively. The filter is used only for
     * this side effect and always returns false, so the listing itself is discarded. For a child
     * that is a plain file, listFiles does not call the filter.
     */
    private void clearFutileFiles(File baseDirFile) {
        if (baseDirFile == null || !baseDirFile.exists()) {
            return;
        }
        File[] files = baseDirFile.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            File file = files[i];
            if (file == null || !file.exists()) {
                continue;
            }
            file.listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    if (pathname != null && pathname.getName() != null) {
                        if (!pathname.getName().startsWith("version-")
                                && !pathname.getName().equals("data")) {
                            FileUtils.deleteDir(pathname.getPath());
                        }
                    }
                    return false;
                }
            });
        }
    }

    /**
     * Depth-first search. Returns null for a null argument or a regular file; otherwise returns a
     * possibly empty list of files at any depth whose names end with "base-1.apk", in the order
     * listFiles returns them.
     */
    public List<File> treeApkFile(File file) {
        if (file == null || file.isFile()) {
            return null;
        } else {
            List<File> fileList = new ArrayList<>();
            File[] files = file.listFiles();
            for (int i = 0; files != null && i < files.length; i++) {
                if (files[i].isDirectory()) {
                    List<File> subdirApkFiles = treeApkFile(files[i]);
                    if (subdirApkFiles != null && subdirApkFiles.size() > 0) {
                        fileList.addAll(subdirApkFiles);
                    }
                } else if (files[i].isFile() && files[i].getName().endsWith("base-1.apk")) {
                    fileList.add(files[i]);
                }
            }
            return fileList;
        }
    }

    /**
     * Only the top level of the download directory is scanned, and only names with one of the
     * listed extensions are considered.
     */
    private List<PluginAttribute> getDownloadPluginAttributes(PluginHouse pluginHouse, int type) {
        if (pluginHouse == null) {
            return Collections.emptyList();
        }
        List<String> packageNames = new ArrayList<>();
        List<PluginAttribute> hostPlugins = pluginHouse.getPluginAttributes(type);
        for (PluginAttribute attribute : hostPlugins) {
            if (attribute == null || TextUtils.isEmpty(attribute.mPackageName)) {
                continue;
            }
            packageNames.add(attribute.mPackageName);
        }

        List<PluginAttribute> result = new ArrayList<>();

        File[] files = new File(PluginContext.getDownloadDir()).listFiles();

        for (int i = 0; files != null && i < files.length; i++) {
            File file = files[i];
            if (file.getName().endsWith(".apk")
                    || file.getName().endsWith(".so")
                    || file.getName().endsWith(".zip")
                    || file.getName().endsWith(".rar")
                    || file.getName().endsWith(".jar")) {
                boolean find = false;
                for (String packageName : packageNames) {
                    if (packageName != null && file.getName().startsWith(packageName) || file.getName().endsWith(".apk")) {
                        find = true;
                        break;
                    }
                }
                if (find) {
                    // A file that fails the signature check is deleted from disk; one that passes
                    // is parsed and kept as a candidate.
                    if (PackageVerifyer.checkSignature(file.getPath())) {
                        PluginAttribute task = parseDependency(file);
                        result.add(task);
                    } else {
                        file.delete();
                    }
                }
            }
        }
        return result;
    }

    /**
     * 验证插件配置中的依赖关系，检测子父循环依赖。
     *
     * @param attribute    插件自身
     * @param hostPlugins  宿主插件
     * @param pluginNodes  所有等待校验的插件
     * @param pluginKing   插件王
     * @param checkNodes   正在校验的插件
     * @param pluginCircle 校验时存在的交叉依赖
     */

    public void check(PluginAttribute attribute, List<PluginAttribute> hostPlugins, List<PluginNode> pluginNodes, PluginAttribute pluginKing,
               List<PluginAttribute> checkNodes, List<Circular> pluginCircle) {
        // Results are memoised in mCheckFlag, so a MATCHED or UNMATCHED attribute returns at once
        // even when reached from another node's recursion. An UNCERTAIN attribute is evaluated
        // again.
        if (attribute.mCheckFlag == PluginAttribute.CheckFlag.MATCHED) {
            return;
        }
        if (attribute.mCheckFlag == PluginAttribute.CheckFlag.UNMATCHED) {
            return;
        }

        // 验证与宿主的兼容性.
        if (!checkHostVersion(attribute, pluginKing)) {
            attribute.mCheckFlag = PluginAttribute.CheckFlag.UNMATCHED;
            return;
        }

        //插件王肯定可以跑。
        if (attribute.mPluginKing) {
            attribute.mCheckFlag = PluginAttribute.CheckFlag.MATCHED;
            return;
        }

        if (attribute.mDependOnPlugins == null || attribute.mDependOnPlugins.size() == 0) {
            attribute.mCheckFlag = PluginAttribute.CheckFlag.MATCHED;
            return;
        }
        // checkNodes holds the current recursion path; an attribute stays on it while its
        // dependencies are examined and is removed at the end.
        checkNodes.add(attribute);
        //检测依赖的子插件是否完整运行；
        PluginAttribute.CheckFlag subCheckFlag = PluginAttribute.CheckFlag.NOTCHECK;
        // For each dependency, versions of the matching node are tried in node order, highest
        // first. The first in-range version not on the path is checked recursively. If it ends
        // neither MATCHED nor UNCERTAIN, the next in-range version is tried. An UNCERTAIN result,
        // or an in-range version already on the path (a cycle), makes this attribute UNCERTAIN and
        // records the pair as a circle.
        for (Dependency dependent : attribute.mDependOnPlugins) {
            boolean satisfied = false;
            PluginNode subDependent = null;
            for (PluginNode node : pluginNodes) {
                // Every node reaching here holds at least one version, because pluginInitialize
                // drops emptied nodes.
                if (dependent.mPackageName.equals(node.mVersionList.get(0).mPackageName)) {
                    subDependent = node;
                    break;
                }
            }
            if (subDependent != null) {
                for (PluginAttribute subDepend : subDependent.mVersionList) {
                    if (ofRange(subDepend.mVersionCode, dependent.mMinVersionCode, dependent.mMaxVersionCode)) {
                        if (!checkNodes.contains(subDepend)) {
                            check(subDepend, hostPlugins, pluginNodes, pluginKing, checkNodes, pluginCircle);
                            if (subDepend.mCheckFlag != PluginAttribute.CheckFlag.MATCHED
                                    && subDepend.mCheckFlag != PluginAttribute.CheckFlag.UNCERTAIN) {
                                continue;
                            } else if (subDepend.mCheckFlag == PluginAttribute.CheckFlag.UNCERTAIN) {
                                subCheckFlag = subDepend.mCheckFlag;
                                addNodeToCircle(pluginCircle, attribute, subDepend);
                            }
                        } else {
                            subCheckFlag = PluginAttribute.CheckFlag.UNCERTAIN;
                            addNodeToCircle(pluginCircle, attribute, subDepend);
                        }
                        satisfied = true;
                        break;
                    }
                }
            }
            // The host's own plugins are the fallback. A dependency met by neither source makes
            // the attribute UNMATCHED and stops the loop, overriding any earlier UNCERTAIN.
            if (!satisfied) {
                //在宿主中找适合附属插件，如果没也就无法共存；
                boolean finded = checkDependencyWithHostPlugin(hostPlugins, dependent);

                if (!finded) {
                    subCheckFlag = PluginAttribute.CheckFlag.UNMATCHED;
                    break;
                }
            }
        }
        // NOTCHECK means every dependency resolved cleanly. Example: A depends on B and B on A.
        // check(A) puts A on the path, check(B) finds A already there, so B becomes UNCERTAIN and
        // {A, B} becomes a circle. Back in A, B's UNCERTAIN makes A UNCERTAIN too.
        attribute.mCheckFlag = subCheckFlag == PluginAttribute.CheckFlag.NOTCHECK ? PluginAttribute.CheckFlag.MATCHED : subCheckFlag;
        Circular ii = null;
        // Once this attribute's flag is final, the circle holding it, if any, is given it through
        // update.
        for (Circular i : pluginCircle) {
            if (i.mPluginAttributes.contains(attribute)) {
                ii = i;
                break;
            }
        }
        if (ii != null) {
            ii.update(attribute);
        }
        checkNodes.remove(attribute);
    }

    /**
     * 如果插件王与现在的不同，需要把父插件的入口也传进来，起到补充的作用
     */
    public boolean checkHostVersion(PluginAttribute attribute, PluginAttribute rootAttribute) {
        // Two tests. First, the plugin list to compare against is the host's own plugin.dps when
        // the attribute is a king or no root is given, and otherwise the root attribute's list. If
        // that list names this package, the version must be in range. Any exception in this part,
        // such as a missing asset, skips it silently.
        try {
            PluginAttribute dependAttribute;
            if (attribute != null && attribute.mPluginKing || rootAttribute == null) {
                InputStream dpsStream = PluginApplication.getAppContext().getAssets().open(NAME_DPS);
                try {
                    dependAttribute = parseDependency(dpsStream);
                } finally {
                    dpsStream.close();
                }
            } else {
                dependAttribute = rootAttribute;
            }

            if (dependAttribute != null && dependAttribute.mDependOnPlugins != null && attribute != null) {
                for (Dependency dependency : dependAttribute.mDependOnPlugins) {
                    if (dependency == null) {
                        continue;
                    }
                    if (TextUtils.equals(dependency.mPackageName, attribute.mPackageName)) {
                        if (!ofRange(attribute.mVersionCode, dependency.mMinVersionCode,
                                dependency.mMaxVersionCode)) {
                            return false;
                        }
                    }
                }
            }
        } catch (Exception e) {
        }

        // With no host constraint, the first test alone decides.
        if (attribute == null || attribute.mDependOnHost == null) {
            return true;
        }

        // A king, or a check with no root, compares against the larger of the host's versionCode
        // and its SS_VERSION_CODE metadata. Other plugins compare against the root's version.
        // Example: versionCode 600, metadata 650 and a range of min 620, max 0 give 650, which is
        // in range. If the lookup throws, 0 is used and only a minimum of 0 or below passes.
        int versionCode = 0;
        if (attribute.mPluginKing || rootAttribute == null) {
            try {
                String packageName = PluginApplication.getAppContext().getPackageName();
                PackageInfo packageInfo = PluginApplication.getAppContext().getPackageManager().getPackageInfo(packageName, 0);
                ApplicationInfo applicationInfo = PluginApplication.getAppContext().getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
                versionCode = packageInfo.versionCode;
                if (applicationInfo.metaData != null && !applicationInfo.metaData.isEmpty()) {
                    versionCode = Math.max(applicationInfo.metaData.getInt("SS_VERSION_CODE"), versionCode);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            versionCode = rootAttribute != null ? rootAttribute.mVersionCode : 0;
        }

        return ofRange(versionCode, attribute.mDependOnHost.mMinVersionCode,
                attribute.mDependOnHost.mMaxVersionCode);
    }

    /**
     * 验证将要安装的插件是否能与宿主中的子插件和平共存。
     */

    public boolean checkDependencyWithHostPlugin(List<PluginAttribute> hostPlugins, Dependency dependent) {
        //在宿主中找适合附属插件，如果没也就无法共存；
        for (PluginAttribute pluginAttr : hostPlugins) {
            // Only the first host plugin with the same package is tested; the result is false when
            // none has it. Host attributes must have non-null package names here.
            if (pluginAttr.mPackageName.equals(dependent.mPackageName)) {
                return ofRange(pluginAttr.mVersionCode, dependent.mMinVersionCode,
                        dependent.mMaxVersionCode);
            }
        }
        return false;
    }

    /**
     * Finds the circles that already hold either attribute. With exactly one, it is reused. With
     * none, a new circle is appended. With several, they are merged into a new circle that
     * replaces them. Both attributes are then added, so circles that come to share an attribute
     * are joined.
     */
    private void addNodeToCircle(List<Circular> pluginCircle, PluginAttribute pluginAttribute, PluginAttribute subDepend) {
        List<Circular> contains = new ArrayList<>(2);
        for (Circular i : pluginCircle) {
            if (i.mPluginAttributes.contains(pluginAttribute) || i.mPluginAttributes.contains(subDepend)) {
                contains.add(i);
            }
        }
        Circular circular;
        if (contains.size() == 1) {
            circular = contains.get(0);
        } else {
            circular = new Circular();
            if (contains.isEmpty()) {
                pluginCircle.add(circular);
            } else {
                for (Circular i : contains) {
                    circular.mergeCircular(i);
                    pluginCircle.remove(i);
                }
                pluginCircle.add(circular);
            }
        }
        circular.addNode(pluginAttribute);
        circular.addNode(subDepend);
    }

    //解析插件的依赖
    public PluginAttribute parseDependency(InputStream inputStream) {
        // Never returns null: null or empty text gives a blank attribute, and a JSON error keeps
        // the fields parsed before it. A missing key reads as 0 or false, except shareRes, which
        // defaults to true. The minimum is the larger of "versionCode" and "minVersionCode".
        // Example: {"versionCode":3,"minVersionCode":5} gives min 5, and the absent max stays 0,
        // which ofRange treats as unbounded.
        String text = streamToString(inputStream);
        PluginAttribute attribute = new PluginAttribute();
        if (TextUtils.isEmpty(text)) {
            return attribute;
        }
        try {
            JSONObject object = new JSONObject(text);
            attribute.mPackageName = object.optString("packageName");
            attribute.mVersionCode = object.optInt("versionCode");
            attribute.mPluginKing = object.optBoolean("pluginKing");
            attribute.mShareRes = object.optBoolean("shareRes", true);
            JSONObject depend = object.optJSONObject("dependOnHost");
            if (depend != null) {
                if (attribute.mDependOnHost == null) {
                    attribute.mDependOnHost = new Dependency();
                }
                attribute.mDependOnHost.mPackageName = depend.optString("packageName");
                attribute.mDependOnHost.mMinVersionCode = Math.max(depend.optInt("versionCode"), depend.optInt("minVersionCode"));
                attribute.mDependOnHost.mMaxVersionCode = depend.optInt("maxVersionCode");
            }
            JSONArray multiDepend = object.optJSONArray("dependOnPlugins");
            if (multiDepend != null && multiDepend.length() > 0) {
                if (attribute.mDependOnPlugins == null) {
                    attribute.mDependOnPlugins = new ArrayList<>();
                }
                for (int i = 0; i < multiDepend.length(); i++) {
                    depend = multiDepend.optJSONObject(i);
                    if (depend != null) {
                        Dependency dependency = new Dependency();
                        dependency.mPackageName = depend.optString("packageName");
                        dependency.mMinVersionCode = Math.max(depend.optInt("versionCode"),
                                depend.optInt("minVersionCode"));
                        dependency.mMaxVersionCode = depend.optInt("maxVersionCode");
                        attribute.mDependOnPlugins.add(dependency);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return attribute;
    }

    /**
     * Returns null only for a missing file. A missing descriptor yields a blank attribute that is
     * filled from the archive's PackageInfo: the package name only if the descriptor has none, and
     * the larger of the two version codes. Example: descriptor 12 and APK 10 give 12.
     */
    public PluginAttribute parseDependency(File plugin) {
        if (plugin == null || !plugin.exists()) {
            return null;
        }
        PluginAttribute innerAttr = parseDependency(openDependencyFileInApk(plugin.getPath()));
        innerAttr.mPluginPath = plugin.getPath();
        PackageInfo packageInfo = PluginApplication.getAppContext().getPackageManager()
                .getPackageArchiveInfo(plugin.getPath(), 0);
        if (packageInfo != null) {
            innerAttr.mPackageName = TextUtils.isEmpty(innerAttr.mPackageName) ? packageInfo.packageName : innerAttr.mPackageName;
            innerAttr.mVersionCode = Math.max(packageInfo.versionCode, innerAttr.mVersionCode);
        }
        return innerAttr;
    }

    /**
     * Inclusive range in which a max of 0 means no upper bound. Examples: (7, 5, 0) is true, (7,
     * 8, 0) is false, (7, 5, 6) is false.
     */
    public boolean ofRange(int versionCode, int minVersionCode, int maxVersionCode) {
        maxVersionCode = maxVersionCode == 0 ? versionCode : maxVersionCode;
        return versionCode >= minVersionCode && versionCode <= maxVersionCode;
    }

    /**
     * Points a new AssetManager at the archive through reflective addAssetPath and reads
     * plugin.dps fully into memory, so the returned stream remains usable after the manager is
     * closed in finally. Any failure gives null, which parseDependency turns into a blank
     * attribute.
     */
    private InputStream openDependencyFileInApk(String pakFilePath) {
        AssetManager assetMag = null;
        try {
            assetMag = AssetManager.class.newInstance();
            Method method = AssetManager.class.getDeclaredMethod("addAssetPath", String.class);
            method.setAccessible(true);
            method.invoke(assetMag, pakFilePath);

            Resources res = new Resources(assetMag,
                    PluginApplication.getAppContext().getResources().getDisplayMetrics(), null);
            InputStream in = res.getAssets().open(NAME_DPS);
            try {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                IOUtils.copyStream(in, buffer);
                return new ByteArrayInputStream(buffer.toByteArray());
            } finally {
                in.close();
            }
        } catch (Exception e) {
        } finally {
            if (assetMag != null) {
                assetMag.close();
            }
        }
        return null;
    }

    /**
     * Decodes with the platform default charset and does not close the stream, which stays the
     * caller's job. Returns null for null input or a failed copy.
     */
    private String streamToString(InputStream inputStream) {
        if (inputStream != null) {
            try {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                IOUtils.copyStream(inputStream, buffer);
                return buffer.toString();
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }

}
