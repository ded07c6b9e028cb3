/*
 * Holds a list of intent filters and answers intent queries by testing filters one after another
 * and collecting a result for each match. queryIntent tests every registered filter, while
 * queryIntentFromList tests only the groups the caller passes and ignores the registered list.
 * Both collect through buildResolveList, and sortResults then runs once over the whole result
 * list.
 */
package com.bytedance.frameworks.plugin.pm;

import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Matches intents against the registered intent filters of plugin components. Subclasses turn a
 * matching filter into a result (newResult), may veto duplicates (allowFilterResult) and order
 * the results (sortResults).
 *
 * @param <F> the filter type
 * @param <R> the result type
 */
public abstract class IntentResolver<F extends IntentFilter, R> {

    private final ArrayList<F> mFilters = new ArrayList<>();

    public void addFilter(F f) {
        // Duplicates are found with contains, that is with equals, so adding the same filter twice
        // keeps one entry.
        if (f != null && !mFilters.contains(f)) {
            mFilters.add(f);
        }
    }

    public void removeFilter(F f) {
        mFilters.remove(f);
    }

    /** Queries every registered filter. */
    public List<R> queryIntent(Intent intent, String resolvedType, boolean defaultOnly, int userId) {
        ArrayList<R> results = new ArrayList<>();
        // Copying into an array from newArray gives buildResolveList its own fixed set, so later
        // addFilter or removeFilter calls do not change what this query tests.
        F[] all = mFilters.toArray(newArray(mFilters.size()));
        buildResolveList(intent, resolvedType, defaultOnly, all, results, userId);
        sortResults(results);
        return results;
    }

    /** Queries only the given filter groups (for example the filters of one package). */
    public List<R> queryIntentFromList(Intent intent, String resolvedType, boolean defaultOnly,
            ArrayList<F[]> listCut, int userId) {
        ArrayList<R> results = new ArrayList<>();
        // Groups are tested in list order and every result goes into one list. A null group is
        // skipped inside buildResolveList.
        for (F[] filters : listCut) {
            buildResolveList(intent, resolvedType, defaultOnly, filters, results, userId);
        }
        sortResults(results);
        return results;
    }

    private void buildResolveList(Intent intent, String resolvedType, boolean defaultOnly, F[] filters,
            List<R> dest, int userId) {
        if (filters == null) {
            return;
        }
        final String action = intent.getAction();
        final Uri data = intent.getData();
        final String scheme = intent.getScheme();
        final Set<String> categories = intent.getCategories();
        final String packageName = intent.getPackage();
        for (F filter : filters) {
            if (filter == null) {
                continue;
            }
            // When the intent names a package, isPackageForFilter can drop filters of other
            // packages. The default accepts every filter, so the package is ignored unless a
            // subclass overrides it.
            if (packageName != null && !isPackageForFilter(packageName, filter)) {
                continue;
            }
            // Asked before matching, with the results gathered so far, so a subclass can skip a
            // filter whose result is already present.
            if (!allowFilterResult(filter, dest)) {
                continue;
            }
            // A negative value from IntentFilter.match means no match; a non-negative value is
            // passed on to newResult. The last argument is only a log tag.
            int match = filter.match(action, resolvedType, scheme, data, categories, "PluginIntentResolver");
            if (match < 0) {
                continue;
            }
            // With defaultOnly, a matching filter still needs Intent.CATEGORY_DEFAULT to count.
            if (defaultOnly && !filter.hasCategory(Intent.CATEGORY_DEFAULT)) {
                continue;
            }
            // A null from newResult leaves that match out of the results.
            R r = newResult(filter, match, userId);
            if (r != null) {
                dest.add(r);
            }
        }
    }

    protected boolean allowFilterResult(F filter, List<R> dest) {
        return true;
    }

    protected boolean isPackageForFilter(String packageName, F filter) {
        return true;
    }

    protected abstract F[] newArray(int size);

    @SuppressWarnings("unchecked")
    protected R newResult(F filter, int match, int userId) {
        // The default hands back the filter itself, which holds only for a subclass whose R is F
        // or a supertype of F.
        return (R) filter;
    }

    protected void sortResults(List<R> results) {
    }
}
