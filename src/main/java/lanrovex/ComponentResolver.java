/*
 * Resolves an Intent against components of packages held as ApkPackageParser objects in a
 * caller-supplied map keyed by package name, and returns Android ResolveInfo lists. Each public
 * query first unwraps a selector when the intent names no component. It then asks only the parser
 * of the named component's package, or, with no component, the parser named by the intent's
 * package, or else every parser in the map. The per-kind helpers append to one shared result list,
 * which PRIORITY_COMPARATOR then sorts best-first so getFirst can take the top entry. The
 * "Filtered" variants take an optional trusted-package list, and in their filter-matching paths
 * untrusted packages contribute only exported components.
 */
package lanrovex;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Holds only static methods and one stateless comparator, so calls need no setup or ordering. The
 * only data touched is the caller's parser map and the result lists created per call.
 */
public class ComponentResolver {
    private static final String TAG = ComponentResolver.class.getSimpleName();

    /**
     * Orders matches best-first by higher priority, then higher preferredOrder, then default
     * before non-default, then higher match value. A negative return puts the first argument
     * earlier. Example: priorities 5 and 0 give -1, so the priority-5 entry sorts ahead. Every
     * entry this class creates has preferredOrder 0, so that step always ties among them.
     */
    private static final Comparator<ResolveInfo> PRIORITY_COMPARATOR = new Comparator() {
        @Override
        public int compare(Object first, Object second) {
            // Declared on the raw Comparator type, so arguments arrive as Object. The casts hold
            // because every list sorted here contains only ResolveInfo.
            return this.comparePriority((ResolveInfo)first, (ResolveInfo)second);
        }

        public int comparePriority(ResolveInfo first, ResolveInfo second) {
            // The initial -1 is replaced in every branch below, so it never reaches the caller.
            int result = -1;
            if (first.priority != second.priority) {
                // Priority decides first. For entries built here it is the matched filter's
                // getPriority(), and 0 for entries built from an empty IntentFilter or a bare
                // ResolveInfo.
                result = first.priority > second.priority ? -1 : 1;
            } else if (first.preferredOrder != second.preferredOrder) {
                result = first.preferredOrder > second.preferredOrder ? -1 : 1;
            } else if (first.isDefault != second.isDefault) {
                // Example: at equal priority and preferredOrder, an explicit match (isDefault
                // true) against a filter match without MATCH_DEFAULT_ONLY (isDefault false) gives
                // -1. The explicit match goes first whatever their match values.
                result = first.isDefault ? -1 : 1;
            } else if (first.match != second.match) {
                // match holds the value IntentFilter.match returned, or the fixed value set for an
                // explicit component. Direct lookups that never set it keep 0, so they sort after
                // any positive match at equal earlier keys.
                result = first.match > second.match ? -1 : 1;
            } else {
                // A full tie returns 0. Collections.sort is stable, so tied entries keep the order
                // in which the helpers appended them.
                result = 0;
            }

            return result;
        }
    };

    /**
     * Finds activity matches for the given {@code intent} in the packages that this engine maintains.
     */
    @Nullable
    public static List<ResolveInfo> queryActivities(@NonNull final Context context,
                                                    @NonNull final Map<String, ApkPackageParser> packageParsers,
                                                    final Intent intent, final String resolvedType, final int flags, @Nullable final String[] trustedPackages)
            throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        // A null intent gives null. Any other intent gives a list, empty when nothing matches, so
        // callers must handle both cases.
        List<ResolveInfo> result = null;
        if (intent == null) {
            result = null;
        } else {
            // The component decides the mode below: a named component means a direct lookup in one
            // package, and no component means filter matching by action.
            ComponentName componentName = intent.getComponent();
            Intent matchIntent = null;
            // Intent.getSelector exists from API 15. When the intent names no component but
            // carries a selector, the selector replaces it for all matching, and the selector's
            // component, if any, becomes the target. After this step componentName always equals
            // matchIntent.getComponent().
            if (componentName == null && Build.VERSION.SDK_INT >= 15 && intent.getSelector() != null) {
                matchIntent = intent.getSelector();
                componentName = matchIntent.getComponent();
            } else {
                matchIntent = intent;
            }
            // Shared accumulator: each helper appends to this list instead of returning its own,
            // so several parsers' matches end up in one list.
            result = new ArrayList<ResolveInfo>(1);
            // This branch runs only when matchIntent has no component. The helper then takes its
            // action-based filter path, and an intent with no action yields nothing there.
            if (componentName == null || componentName.getPackageName() == null) {
                // The intent's package narrows the search to one parser. If the map holds no
                // parser under that name, the result stays empty; the search does not widen to all
                // packages.
                String packageName = matchIntent.getPackage();
                if (packageName != null) {
                    ApkPackageParser packageParser = packageParsers.get(packageName);
                    if (packageParser != null) {
                        addActivityMatchesFiltered(context, packageParser, matchIntent, flags, result, trustedPackages);
                    }
                } else {
                    // With neither component nor package, every parser in the map is asked. The
                    // map's iteration order only shows in ties the comparator leaves at 0.
                    for (ApkPackageParser packageParser : packageParsers.values()) {
                        addActivityMatchesFiltered(context, packageParser, matchIntent, flags, result, trustedPackages);
                    }
                }
                // Sorting puts the best match first, where getFirst finds it.
                Collections.sort(result, PRIORITY_COMPARATOR);
            } else {
                // A named component is looked up only in its own package's parser. Because
                // matchIntent carries that component, addActivityMatchesFiltered takes its
                // direct-lookup branch and adds at most one entry.
                ApkPackageParser packageParser = packageParsers.get(componentName.getPackageName());
                if (packageParser != null) {
                    addActivityMatchesFiltered(context, packageParser, matchIntent, flags, result, trustedPackages);
                }
                // An empty list comes back empty rather than null when the named package has no
                // parser.
                if (result.size() > 1) {
                    Collections.sort(result, PRIORITY_COMPARATOR);
                }
            }
        }
        return result;
    }

    /**
     * Service counterpart of queryActivities, with the same null rule, selector step and package
     * narrowing. Matches come from addServiceMatchesFiltered, which reads the parser's services
     * and, unlike the activity helper, needs no action for filter matching.
     */
    public static List<ResolveInfo> queryServices(@NonNull final Context context,
                                                  @NonNull final Map<String, ApkPackageParser> packageParsers,
                                                  final Intent intent, final String resolvedType, final int flags, @Nullable final String[] trustedPackages)
            throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        List<ResolveInfo> result = null;
        if (intent == null) {
            result = null;
        } else {
            // Unlike queryActivities, the service helper also inspects the intent's component and
            // selector itself. It receives matchIntent, so it sees the already unwrapped intent.
            ComponentName componentName = intent.getComponent();
            Intent matchIntent = null;

            if (componentName == null && Build.VERSION.SDK_INT >= 15 && intent.getSelector() != null) {
                matchIntent = intent.getSelector();
                componentName = matchIntent.getComponent();
            } else {
                matchIntent = intent;
            }

            // The list is never null past this point, so a missing parser or zero matches both
            // return an empty list.
            result = new ArrayList(1);
            if (componentName == null || componentName.getPackageName() == null) {
                String packageName = matchIntent.getPackage();
                if (packageName != null) {
                    // Only the parser registered under the intent's package is consulted. Trust is
                    // then judged against that parser's own getPackageName().
                    ApkPackageParser packageParser = packageParsers.get(packageName);
                    if (packageParser != null) {
                        addServiceMatchesFiltered(context, packageParser, matchIntent, flags, result, trustedPackages);
                    }
                } else {
                    // Each parser applies the trust rule separately, so one call can mix all
                    // services of trusted packages with only exported services of the rest.
                    for (ApkPackageParser packageParser : packageParsers.values()) {
                        addServiceMatchesFiltered(context, packageParser, matchIntent, flags, result, trustedPackages);
                    }
                }
                if (result.size() > 1) {
                    Collections.sort(result, PRIORITY_COMPARATOR);
                }
            } else {
                // For a named service, addServiceMatchesFiltered calls getServiceInfo with the
                // component and adds at most one bare entry, which carries no filter.
                ApkPackageParser packageParser = packageParsers.get(componentName.getPackageName());
                if (packageParser != null) {
                    addServiceMatchesFiltered(context, packageParser, matchIntent, flags, result, trustedPackages);
                }
                if (result.size() > 1) {
                    Collections.sort(result, PRIORITY_COMPARATOR);
                }
            }
        }

        return result;
    }

    /**
     * Provider counterpart without a trust list: addProviderMatches matches each provider's intent
     * filters. A named component here only chooses which package's parser is asked. Providers are
     * still selected by filter matching, since IntentFilter.match does not look at the component.
     */
    public static List<ResolveInfo> queryProviders(@NonNull final Context context,
                                                   @NonNull final Map<String, ApkPackageParser> packageParsers,
                                                   final Intent intent, final String resolvedType, final int flags) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        // A null intent gives null; otherwise the list is created before any lookup, so the result
        // is never null.
        List<ResolveInfo> result = null;
        if (intent == null) {
            result = null;
        } else {
            result = new ArrayList<ResolveInfo>(1);

            ComponentName componentName = intent.getComponent();
            // matchIntent starts as the intent itself and is only swapped for the selector below,
            // giving the same result as the if/else form used in queryActivities.
            Intent matchIntent = intent;

            if (componentName == null
                    && Build.VERSION.SDK_INT >= 15
                    && intent.getSelector() != null) {
                matchIntent = intent.getSelector();
                componentName = matchIntent.getComponent();
            }

            // Without a component, providers of the intent's package, or of every package, are
            // matched against matchIntent's action, data and categories.
            if (componentName == null || componentName.getPackageName() == null) {
                String packageName = matchIntent.getPackage();
                if (packageName != null) {
                    ApkPackageParser packageParser = packageParsers.get(packageName);
                    if (packageParser != null) {
                        // addProviderMatches has no action or component precondition, so an intent
                        // whose fields all match a filter's requirements can match.
                        addProviderMatches(context, packageParser, matchIntent, flags, result);
                    }
                } else {
                    for (ApkPackageParser packageParser : packageParsers.values()) {
                        addProviderMatches(context, packageParser, matchIntent, flags, result);
                    }
                }
                if (result.size() > 1) {
                    Collections.sort(result, PRIORITY_COMPARATOR);
                }
            } else {
                // The named package's parser alone is asked. Any of its providers whose filters
                // accept the intent are returned, whatever the component's class name.
                ApkPackageParser packageParser = packageParsers.get(componentName.getPackageName());
                if (packageParser != null) {
                    addProviderMatches(context, packageParser, matchIntent, flags, result);
                }
                if (result.size() > 1) {
                    Collections.sort(result, PRIORITY_COMPARATOR);
                }
            }
        }
        return result;
    }

    /**
     * Like queryActivities, but matches come from the parser's activities through
     * addExplicitActivityMatchesFiltered rather than from getReceivers. A named activity is found
     * by its name and an unnamed intent by the activities' filters, with the trust rule applied to
     * both.
     */
    public static List<ResolveInfo> queryActivitiesExplicit(@NonNull final Context context,
                                                            @NonNull final Map<String, ApkPackageParser> packageParsers,
                                                            final Intent intent, final String resolvedType, final int flags, @Nullable final String[] trustedPackages) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {

        List<ResolveInfo> result = null;
        if (intent == null) {
            result = null;
        } else {
            // Created before the selector step, so every non-null intent yields a list even when
            // nothing matches.
            result = new ArrayList<ResolveInfo>(1);
            ComponentName componentName = intent.getComponent();
            Intent matchIntent = intent;

            if (componentName == null && Build.VERSION.SDK_INT >= 15
                    && intent.getSelector() != null) {
                matchIntent = intent.getSelector();
                componentName = matchIntent.getComponent();
            }

            // No component: addExplicitActivityMatchesFiltered falls to matching filters against
            // the intent, or against a selector it unwraps itself.
            if (componentName == null || componentName.getPackageName() == null) {
                String packageName = matchIntent.getPackage();
                if (packageName != null) {
                    // A package on the intent limits matching to that parser; an absent parser
                    // leaves the list empty.
                    ApkPackageParser packageParser = packageParsers.get(packageName);
                    if (packageParser != null) {
                        addExplicitActivityMatchesFiltered(context, packageParser, matchIntent, flags, result, trustedPackages);
                    }
                } else {
                    for (ApkPackageParser packageParser : packageParsers.values()) {
                        addExplicitActivityMatchesFiltered(context, packageParser, matchIntent, flags, result, trustedPackages);
                    }
                }
                if (result.size() > 1) {
                    Collections.sort(result, PRIORITY_COMPARATOR);
                }
            } else {
                // A named component is matched by case-insensitive package and class name among
                // the parser's activities. The helper stops at the first hit, so at most one entry
                // is added.
                ApkPackageParser packageParser = packageParsers.get(componentName.getPackageName());
                if (packageParser != null) {
                    addExplicitActivityMatchesFiltered(context, packageParser, matchIntent, flags, result, trustedPackages);
                }
                if (result.size() > 1) {
                    Collections.sort(result, PRIORITY_COMPARATOR);
                }
            }
        }
        return result;

    }

    /**
     * Finds explicit activity, service, provider and general activity matches.
     * For an explicit component, the first kind that yields a match is returned.
     */
    @Nullable
    public static List<ResolveInfo> queryAllComponentsFiltered(@NonNull final Context context,
                                                               @NonNull final Map<String, ApkPackageParser> packageParsers,
                                                               final Intent intent, final String resolvedType, final int flags, @Nullable final String[] trustedPackages) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        // Null intent gives null; otherwise the returned list is non-null and may be empty.
        List<ResolveInfo> result = null;
        if (intent == null) {
            result = null;
        } else {
            // One list collects all four kinds: activities, services, providers and entries from
            // getReceivers.
            result = new ArrayList<ResolveInfo>(1);
            ComponentName componentName = intent.getComponent();
            Intent matchIntent = intent;

            if (componentName == null
                    && Build.VERSION.SDK_INT >= 15
                    && intent.getSelector() != null) {
                matchIntent = intent.getSelector();
                componentName = matchIntent.getComponent();
            }

            // With no component, all four kinds are collected from each parser and merged. One
            // intent can thus return activities, services, providers and receivers together,
            // ordered only by the comparator.
            if (componentName == null || componentName.getPackageName() == null) {
                String packageName = matchIntent.getPackage();
                if (packageName != null) {
                    ApkPackageParser packageParser = packageParsers.get(packageName);
                    if (packageParser != null) {
                        // Each kind applies the trust rule on its own. The service matcher also
                        // resolves a named component directly, applying that same rule.
                        addExplicitActivityMatchesFiltered(context, packageParser, matchIntent, flags, result, trustedPackages);
                        // Runs filter matching here because matchIntent has no component. Unlike
                        // the activity helpers, it needs no action.
                        addServiceMatchesFiltered(context, packageParser, matchIntent, flags, result, trustedPackages);
                        // Providers are matched by filter with the trust rule, like services, and
                        // need no action.
                        addProviderMatchesFiltered(context, packageParser, matchIntent, flags, result, trustedPackages);
                        // Reads the parser's receivers. Without an action this adds nothing, since
                        // the intent also has no component on this path.
                        addActivityMatchesFiltered(context, packageParser, matchIntent, flags, result, trustedPackages);
                    }
                } else {
                    // Kinds are appended per parser in a fixed order. After the sort that order
                    // only decides between entries the comparator ties.
                    for (ApkPackageParser packageParser : packageParsers.values()) {
                        addExplicitActivityMatchesFiltered(context, packageParser, matchIntent, flags, result, trustedPackages);
                        addServiceMatchesFiltered(context, packageParser, matchIntent, flags, result, trustedPackages);
                        addProviderMatchesFiltered(context, packageParser, matchIntent, flags, result, trustedPackages);
                        addActivityMatchesFiltered(context, packageParser, matchIntent, flags, result, trustedPackages);
                    }
                }
                // Sorting merges all kinds into one priority order, so a high-priority service
                // filter can outrank a low-priority activity.
                if (result.size() > 1) {
                    Collections.sort(result, PRIORITY_COMPARATOR);
                }
            } else {
                // Only the named package's parser is asked. If the map lacks it, none of the four
                // kinds are tried and an empty list is returned.
                ApkPackageParser packageParser = packageParsers.get(componentName.getPackageName());
                if (packageParser != null) {
                    addExplicitActivityMatchesFiltered(context, packageParser, matchIntent, flags, result, trustedPackages);
                    // Stops at the first kind that yields anything. Example: a name that matches
                    // an activity returns just that one entry, and the same package's services,
                    // providers and receivers are never queried.
                    if (result.size() > 0) {
                        Collections.sort(result, PRIORITY_COMPARATOR);
                        return result;
                    }
                    // Reached only when no activity matched. The service helper looks the
                    // component up by name with getServiceInfo and adds at most one entry.
                    addServiceMatchesFiltered(context, packageParser, matchIntent, flags, result, trustedPackages);
                    if (result.size() > 0) {
                        Collections.sort(result, PRIORITY_COMPARATOR);
                        return result;
                    }
                    // The provider helper has no name lookup. At this step providers enter only
                    // through their filters matching matchIntent's action, data and categories.
                    addProviderMatchesFiltered(context, packageParser, matchIntent, flags, result, trustedPackages);
                    if (result.size() > 0) {
                        Collections.sort(result, PRIORITY_COMPARATOR);
                        return result;
                    }
                    // Last kind tried: given an intent with a component,
                    // addActivityMatchesFiltered looks that name up among the parser's receivers
                    // with getReceiverInfo.
                    addActivityMatchesFiltered(context, packageParser, matchIntent, flags, result, trustedPackages);
                    if (result.size() > 0) {
                        Collections.sort(result, PRIORITY_COMPARATOR);
                        return result;
                    }
                }
                if (result.size() > 1) {
                    Collections.sort(result, PRIORITY_COMPARATOR);
                }
            }
        }
        return result;
    }

    /**
     * Finds explicit activity, service, provider and general activity matches.
     * For an explicit component, the first kind that yields a match is returned.
     */
    @Nullable
    public static List<ResolveInfo> queryAllComponents(@NonNull final Context context,
                                                       @NonNull final Map<String, ApkPackageParser> packageParsers,
                                                       final Intent intent, final String resolvedType, final int flags) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        // Same flow as queryAllComponentsFiltered, but the helpers apply no trust rule. Every
        // component of a parser can match, exported or not.
        List<ResolveInfo> result = null;
        if (intent == null) {
            result = null;
        } else {
            ComponentName componentName = intent.getComponent();
            Intent matchIntent = intent;

            if (componentName == null
                    && Build.VERSION.SDK_INT >= 15
                    && intent.getSelector() != null) {
                matchIntent = intent.getSelector();
                componentName = matchIntent.getComponent();
            }

            // Created after the selector step, but still before any lookup, so it is non-null for
            // every non-null intent.
            result = new ArrayList(1);
            if (componentName == null || componentName.getPackageName() == null) {
                String packageName = matchIntent.getPackage();
                if (packageName != null) {
                    ApkPackageParser packageParser = packageParsers.get(packageName);
                    if (packageParser != null) {
                        // Unlike its filtered twin, this helper does not unwrap a selector. Here
                        // matchIntent is already the selector when one was used.
                        addExplicitActivityMatches(context, packageParser, matchIntent, flags, result);
                        // addServiceMatches matches filters only and never looks up the component
                        // by name.
                        addServiceMatches(context, packageParser, matchIntent, flags, result);
                        addProviderMatches(context, packageParser, matchIntent, flags, result);
                        addActivityMatches(context, packageParser, matchIntent, flags, result);
                    }
                } else {
                    // Every parser contributes all four kinds; one intent can collect entries from
                    // many packages before the single sort.
                    for (ApkPackageParser packageParser : packageParsers.values()) {
                        addExplicitActivityMatches(context, packageParser, matchIntent, flags, result);
                        addServiceMatches(context, packageParser, matchIntent, flags, result);
                        addProviderMatches(context, packageParser, matchIntent, flags, result);
                        addActivityMatches(context, packageParser, matchIntent, flags, result);
                    }
                }
                if (result.size() > 1) {
                    Collections.sort(result, PRIORITY_COMPARATOR);
                }
            } else {
                // Named component: only that package's parser is asked, trying activities,
                // services, providers, then receivers, and returning after the first kind that
                // adds anything.
                ApkPackageParser packageParser = packageParsers.get(componentName.getPackageName());
                if (packageParser != null) {
                    addExplicitActivityMatches(context, packageParser, matchIntent, flags, result);
                    if (result.size() > 0) {
                        Collections.sort(result, PRIORITY_COMPARATOR);
                        return result;
                    }
                    // addServiceMatches matches by filter only. A named service with no filter
                    // accepting the intent is not found at this step.
                    addServiceMatches(context, packageParser, matchIntent, flags, result);
                    if (result.size() > 0) {
                        Collections.sort(result, PRIORITY_COMPARATOR);
                        return result;
                    }
                    // Providers here are likewise found only by filter, not by the component's
                    // name.
                    addProviderMatches(context, packageParser, matchIntent, flags, result);
                    if (result.size() > 0) {
                        Collections.sort(result, PRIORITY_COMPARATOR);
                        return result;
                    }
                    // Receivers: with a component set, addActivityMatches looks the name up
                    // directly with getReceiverInfo.
                    addActivityMatches(context, packageParser, matchIntent, flags, result);
                    if (result.size() > 0) {
                        Collections.sort(result, PRIORITY_COMPARATOR);
                        return result;
                    }
                }
                if (result.size() > 1) {
                    Collections.sort(result, PRIORITY_COMPARATOR);
                }
            }
        }
        return result;
    }

    /**
     * Collects entries from the parser's receivers (getReceivers and getReceiverInfo), not from
     * getActivities. An intent needs either a non-empty action, which selects filter matching, or
     * a component, which selects a direct lookup. An intent with neither adds nothing.
     */
    private static void addActivityMatches(@NonNull final Context context,
                                           @NonNull final ApkPackageParser packageParser,
                                           @NonNull final Intent intent,
                                           final int flags,
                                           @NonNull final List<ResolveInfo> resultList) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {

        // A null receiver list skips everything; an empty one leaves the loop with nothing to do.
        List<ActivityInfo> vActivities = packageParser.getReceivers();
        if (vActivities != null && vActivities.size() >= 0) {
            boolean actionMatching = false;

            // An empty action string counts as no action.
            if (intent.getAction() != null
                    && intent.getAction().length() > 0) {
                actionMatching = true;
            }

            if (actionMatching || intent.getComponent() != null) {
                // Filter matching runs only when there is an action and no component. A set
                // component wins even when an action is also present.
                if (actionMatching && intent.getComponent() == null) {

                    for (ActivityInfo ai : vActivities) {
                        // Filters are fetched per ActivityInfo. Receivers without filters cannot
                        // match by action.
                        List<IntentFilter> filters = packageParser.getReceiverIntentFilters(ai);
                        if (filters != null && filters.size() > 0) {

                            for (IntentFilter intentFilter : filters) {
                                // IntentFilter.match returns a negative code on mismatch and a
                                // non-negative score on a match. resolve=true lets it resolve the
                                // intent's type through the ContentResolver, and the empty string
                                // is its log tag. Each matching filter adds its own entry, so a
                                // receiver with two matching filters appears twice.
                                int match = intentFilter.match(context.getContentResolver(), intent, true, "");

                                if (match >= 0) {
                                    // check matched, now pull in package resolver to get the real activity
                                    ActivityInfo activityInfo = packageParser.getReceiverInfo(new ComponentName(
                                                    ai.packageName,
                                                    ai.name),
                                            flags);

                                    // getReceiverInfo is called again with the caller's flags and
                                    // may return null. Such a component is dropped even though its
                                    // filter matched.
                                    if (activityInfo != null) {
                                        // With MATCH_DEFAULT_ONLY, filters lacking
                                        // CATEGORY_DEFAULT are dropped and the kept entries are
                                        // marked isDefault. Without the flag every match is kept
                                        // and marked non-default. Example: flags 0 keeps a filter
                                        // with only a custom category, while MATCH_DEFAULT_ONLY
                                        // drops it.
                                        if ((flags & PackageManager.MATCH_DEFAULT_ONLY) != 0) {
                                            if (intentFilter.hasCategory(Intent.CATEGORY_DEFAULT)) {
                                                ResolveInfo resolveInfo = newActivityResolveInfo(
                                                        activityInfo,
                                                        intentFilter);
                                                resolveInfo.match = match;
                                                resolveInfo.isDefault = true;
                                                resultList.add(resolveInfo);
                                            }
                                        } else {
                                            ResolveInfo resolveInfo = newActivityResolveInfo(
                                                    activityInfo,
                                                    intentFilter);
                                            resolveInfo.match = match;
                                            resolveInfo.isDefault = false;
                                            resultList.add(resolveInfo);
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Direct lookup: the entry gets an empty IntentFilter, so its priority is that
                    // filter's 0. match and isDefault keep their Java defaults of 0 and false.
                    ActivityInfo activityInfo = packageParser.getReceiverInfo(intent.getComponent(), flags);
                    if (activityInfo != null) {
                        ResolveInfo resolveInfo = newActivityResolveInfo(
                                activityInfo, new IntentFilter());
                        resultList.add(resolveInfo);
                    }
                }
            }
        }
    }

    /**
     * Trust-aware form of addActivityMatches over the same receiver data. The action-based filter
     * path skips non-exported receivers of packages outside trustedPackages; the component path
     * looks the name up with getReceiverInfo.
     */
    private static void addActivityMatchesFiltered(@NonNull final Context context,
                                                   @NonNull final ApkPackageParser packageParser,
                                                   @NonNull final Intent intent,
                                                   final int flags,
                                                   @NonNull final List<ResolveInfo> resultList,
                                                   @Nullable final String[] trustedPackages) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {

        // Receivers, not getActivities(), are the source, as in addActivityMatches.
        List<ActivityInfo> vActivities = packageParser.getReceivers();
        if (vActivities != null && vActivities.size() >= 0) {
            boolean actionMatching = false;

            if (intent.getAction() != null
                    && intent.getAction().length() > 0) {
                actionMatching = true;
            }

            if (actionMatching || intent.getComponent() != null) {
                if (actionMatching && intent.getComponent() == null) {
                    // filter by serving package - see if it is one of given trusted packages.
                    // A null list trusts every package.
                    boolean allowed = false;
                    // The comparison is case-insensitive against the parser's own package name.
                    // Each trust entry must be non-null, since equalsIgnoreCase is called on it.
                    // Example: {"pkg.one"} trusts a parser named "PKG.ONE", while an empty array
                    // trusts none.
                    final String servingPackage = packageParser.getPackageName();

                    if (trustedPackages == null) {
                        allowed = true;
                    } else {
                        for (String servingPackageCandidate : trustedPackages) {
                            if (servingPackageCandidate.equalsIgnoreCase(servingPackage)) {
                                allowed = true;
                                break;
                            }
                        }
                    }

                    for (ActivityInfo ai : vActivities) {
                        // Untrusted packages only expose exported components.
                        if (allowed || ai.exported) {
                            // Filters are fetched only for receivers that pass the trust check, so
                            // skipped receivers cost no lookup.
                            List<IntentFilter> filters = packageParser.getReceiverIntentFilters(ai);
                            if (filters != null && filters.size() > 0) {

                                for (IntentFilter intentFilter : filters) {
                                    // The intent is matched as given. This helper does not unwrap
                                    // a selector; the query methods pass it an intent already
                                    // unwrapped.
                                    int match = intentFilter.match(context.getContentResolver(), intent, true, "");

                                    if (match >= 0) {
                                        // check matched, now pull in package resolver to get the real activity
                                        ActivityInfo activityInfo = packageParser.getReceiverInfo(new ComponentName(
                                                        ai.packageName,
                                                        ai.name),
                                                flags);

                                        if (activityInfo != null) {
                                            // Same default-category rule as addActivityMatches:
                                            // MATCH_DEFAULT_ONLY keeps only filters with
                                            // CATEGORY_DEFAULT and marks them isDefault.
                                            if ((flags & PackageManager.MATCH_DEFAULT_ONLY) != 0) {
                                                if (intentFilter.hasCategory(Intent.CATEGORY_DEFAULT)) {
                                                    ResolveInfo resolveInfo = newActivityResolveInfo(
                                                            activityInfo,
                                                            intentFilter);
                                                    resolveInfo.match = match;
                                                    resolveInfo.isDefault = true;
                                                    resultList.add(resolveInfo);
                                                }
                                            } else {
                                                ResolveInfo resolveInfo = newActivityResolveInfo(
                                                        activityInfo,
                                                        intentFilter);
                                                resolveInfo.match = match;
                                                resolveInfo.isDefault = false;
                                                resultList.add(resolveInfo);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Reached when a component is set, with or without an action. The component's
                    // package and class are passed straight to getReceiverInfo.
                    ActivityInfo activityInfo = packageParser.getReceiverInfo(intent.getComponent(), flags);
                    if (activityInfo != null) {
                        ResolveInfo resolveInfo = newActivityResolveInfo(
                                activityInfo, new IntentFilter());
                        resultList.add(resolveInfo);
                    }
                }
            }
        }
    }

    /**
     * Matches every provider of the parser by its intent filters against the given intent, with no
     * action or component precondition. Each matching filter adds one entry built by
     * newProviderResolveInfo.
     */
    private static void addProviderMatches(@NonNull final Context context,
                                           @NonNull final ApkPackageParser packageParser,
                                           @NonNull final Intent intent,
                                           final int flags,
                                           @NonNull final List<ResolveInfo> resultList) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        // Providers come from getProviders; a null list adds nothing.
        List<ProviderInfo> vProviders = packageParser.getProviders();
        if (vProviders != null && vProviders.size() >= 0) {
            for (ProviderInfo pi : vProviders) {
                // Provider filters are looked up by a ComponentName built from package and class
                // name, not by the ProviderInfo object as receivers are.
                List<IntentFilter> filters = packageParser.getProviderIntentFilters(new ComponentName(
                        pi.packageName, pi.name));
                if (filters != null && filters.size() > 0) {

                    for (IntentFilter intentFilter : filters) {
                        // Same IntentFilter.match call as elsewhere: a negative result skips the
                        // filter, and a non-negative one becomes the entry's match value.
                        int match = intentFilter.match(context.getContentResolver(), intent, true, "");
                        if (match >= 0) {
                            // Info is re-fetched with the caller's flags, and a null result drops
                            // the match.
                            ProviderInfo providerInfo = packageParser.getProviderInfo(
                                    new ComponentName(
                                            pi.packageName,
                                            pi.name), flags);
                            if (providerInfo != null) {
                                // MATCH_DEFAULT_ONLY keeps only filters carrying CATEGORY_DEFAULT,
                                // and those entries are marked isDefault; otherwise all matches
                                // are kept as non-default.
                                if ((flags & PackageManager.MATCH_DEFAULT_ONLY) != 0) {
                                    if (intentFilter.hasCategory(Intent.CATEGORY_DEFAULT)) {
                                        ResolveInfo resolveInfo = newProviderResolveInfo(
                                                providerInfo, intentFilter);
                                        resolveInfo.match = match;
                                        resolveInfo.isDefault = true;
                                        resultList.add(resolveInfo);
                                    }
                                } else {
                                    ResolveInfo resolveInfo = newProviderResolveInfo(
                                            providerInfo, intentFilter);
                                    resolveInfo.match = match;
                                    resolveInfo.isDefault = false;
                                    resultList.add(resolveInfo);
                                }
                            }
                        }

                    }
                }
            }
        }
    }

    /**
     * Trust-aware form of addProviderMatches. The per-provider exported check is the only
     * difference in behaviour.
     */
    private static void addProviderMatchesFiltered(@NonNull final Context context,
                                                   @NonNull final ApkPackageParser packageParser,
                                                   @NonNull final Intent intent,
                                                   final int flags,
                                                   @NonNull final List<ResolveInfo> resultList,
                                                   @Nullable final String[] trustedPackages) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        // filter by serving package - see if it is one of given trusted packages.
        // A null list trusts every package.
        boolean allowed = false;
        // Trust is decided once per parser before the loop, since it depends only on the serving
        // package.
        final String servingPackage = packageParser.getPackageName();

        if (trustedPackages == null) {
            allowed = true;
        } else {
            for (String servingPackageCandidate : trustedPackages) {
                if (servingPackageCandidate.equalsIgnoreCase(servingPackage)) {
                    allowed = true;
                    break;
                }
            }
        }

        List<ProviderInfo> vProviders = packageParser.getProviders();
        if (vProviders != null && vProviders.size() >= 0) {
            for (ProviderInfo pi : vProviders) {
                // Untrusted packages only expose exported components.
                if (allowed || pi.exported) {
                    List<IntentFilter> filters = packageParser.getProviderIntentFilters(new ComponentName(
                            pi.packageName, pi.name));
                    if (filters != null && filters.size() > 0) {

                        for (IntentFilter intentFilter : filters) {
                            // The intent is matched as given. A component on it does not restrict
                            // which providers can match.
                            int match = intentFilter.match(context.getContentResolver(), intent, true, "");
                            if (match >= 0) {
                                ProviderInfo providerInfo = packageParser.getProviderInfo(
                                        new ComponentName(
                                                pi.packageName,
                                                pi.name), flags);
                                // A provider that getProviderInfo no longer returns for these
                                // flags is skipped even though its filter matched.
                                if (providerInfo != null) {
                                    if ((flags & PackageManager.MATCH_DEFAULT_ONLY) != 0) {
                                        if (intentFilter.hasCategory(Intent.CATEGORY_DEFAULT)) {
                                            ResolveInfo resolveInfo = newProviderResolveInfo(
                                                    providerInfo, intentFilter);
                                            resolveInfo.match = match;
                                            resolveInfo.isDefault = true;
                                            resultList.add(resolveInfo);
                                        }
                                    } else {
                                        ResolveInfo resolveInfo = newProviderResolveInfo(
                                                providerInfo, intentFilter);
                                        resolveInfo.match = match;
                                        resolveInfo.isDefault = false;
                                        resultList.add(resolveInfo);
                                    }
                                }
                            }

                        }
                    }
                }
            }
        }
    }

    /**
     * Unfiltered service matching: like addProviderMatches but over getServices. The intent's
     * component is not consulted, so a named intent is still matched through filters.
     */
    private static void addServiceMatches(@NonNull final Context context,
                                          @NonNull final ApkPackageParser packageParser,
                                          @NonNull final Intent intent,
                                          final int flags,
                                          @NonNull final List<ResolveInfo> resultList) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
        List<ServiceInfo> vServices = packageParser.getServices();
        if (vServices != null && vServices.size() >= 0) {
            for (ServiceInfo si : vServices) {
                // Filters are looked up per service by a ComponentName built from its package and
                // class.
                List<IntentFilter> filters = packageParser.getServiceIntentFilters(new ComponentName(
                        si.packageName, si.name));
                if (filters != null && filters.size() > 0) {

                    for (IntentFilter intentFilter : filters) {
                        // Matches against the intent as passed, without selector handling; callers
                        // supply the already unwrapped intent.
                        int match = intentFilter.match(context.getContentResolver(), intent, true, "");
                        if (match >= 0) {
                            ServiceInfo serviceInfo = packageParser.getServiceInfo(
                                    new ComponentName(
                                            si.packageName, si.name), flags
                            );
                            if (serviceInfo != null) {
                                // MATCH_DEFAULT_ONLY keeps only filters with CATEGORY_DEFAULT and
                                // marks them isDefault, as in the other helpers.
                                if ((flags & PackageManager.MATCH_DEFAULT_ONLY) != 0) {
                                    if (intentFilter.hasCategory(Intent.CATEGORY_DEFAULT)) {
                                        ResolveInfo resolveInfo = newServiceResolveInfo(
                                                serviceInfo, intentFilter);
                                        resolveInfo.match = match;
                                        resolveInfo.isDefault = true;
                                        resultList.add(resolveInfo);
                                    }
                                } else {
                                    ResolveInfo resolveInfo = newServiceResolveInfo(
                                            serviceInfo, intentFilter);
                                    resolveInfo.match = match;
                                    resolveInfo.isDefault = false;
                                    resultList.add(resolveInfo);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * A named component, taken from the intent or its selector, is looked up directly. Otherwise
     * the filters of the services that pass the trust rule are matched. Either way an untrusted
     * package exposes only exported services. Unlike the activity matcher, no action is required.
     */
    private static void addServiceMatchesFiltered(@NonNull final Context context,
                                                  @NonNull final ApkPackageParser packageParser,
                                                  @NonNull final Intent intent,
                                                  final int flags,
                                                  @NonNull final List<ResolveInfo> resultList,
                                                  @Nullable final String[] trustedPackages) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {

        // filter by serving package - see if it is one of given trusted packages.
        // A null list trusts every package.
        boolean allowed = false;
        // Trust is computed once for this parser and applied to both the direct lookup and the
        // filter loop below.
        final String servingPackage = packageParser.getPackageName();

        if (trustedPackages == null) {
            allowed = true;
        } else {
            for (String servingPackageCandidate : trustedPackages) {
                if (servingPackageCandidate.equalsIgnoreCase(servingPackage)) {
                    allowed = true;
                    break;
                }
            }
        }
        // Component and selector are read again here. When called from the query methods the
        // intent passed is already unwrapped, so this usually finds the component or filters the
        // query already chose.
        ComponentName componentName = intent.getComponent();
        Intent matchIntent = intent;

        // The same API-15 requirement for getSelector as elsewhere, written as > 14.
        if (Build.VERSION.SDK_INT > 14
                && componentName == null
                && intent.getSelector() != null) {
            matchIntent = intent.getSelector();
            componentName = matchIntent.getComponent();
        }

        List<ServiceInfo> vServices = packageParser.getServices();

        if (componentName != null) {
            // The direct lookup entry is a bare ResolveInfo holding only serviceInfo: filter null,
            // priority 0, match 0 and isDefault false. Code reading resolveInfo.filter must handle
            // null, and such entries lose ties to default filter matches in PRIORITY_COMPARATOR.
            ServiceInfo serviceInfo = packageParser.getServiceInfo(componentName, flags);
            // Untrusted packages only expose exported components.
            if (serviceInfo != null && (allowed || serviceInfo.exported)) {
                ResolveInfo resolveInfo = new ResolveInfo();
                resolveInfo.serviceInfo = serviceInfo;
                resultList.add(resolveInfo);
            }
        } else {
            // Filter path, taken only when no component was found on the intent or its selector.
            if (vServices != null && vServices.size() >= 0) {
                for (ServiceInfo si : vServices) {
                    // Untrusted packages only expose exported components.
                    if (allowed || si.exported) {
                        // Filters are fetched only for services that pass the trust check.
                        List<IntentFilter> filters = packageParser.getServiceIntentFilters(new ComponentName(
                                si.packageName, si.name));
                        if (filters != null && filters.size() > 0) {

                            for (IntentFilter intentFilter : filters) {
                                // The filter match uses matchIntent, so with a selector the selector's
                                // action, data and categories are what must match.
                                int match = intentFilter.match(context.getContentResolver(), matchIntent, true, "");
                                if (match >= 0) {
                                    // Info is re-fetched with the caller's flags, and a null
                                    // result drops the match.
                                    ServiceInfo serviceInfo = packageParser.getServiceInfo(
                                            new ComponentName(
                                                    si.packageName, si.name), flags
                                    );
                                    if (serviceInfo != null) {
                                        // MATCH_DEFAULT_ONLY keeps only filters with
                                        // CATEGORY_DEFAULT and marks them isDefault; without it
                                        // every match is kept as non-default.
                                        if ((flags & PackageManager.MATCH_DEFAULT_ONLY) != 0) {
                                            if (intentFilter.hasCategory(Intent.CATEGORY_DEFAULT)) {
                                                ResolveInfo resolveInfo = newServiceResolveInfo(
                                                        serviceInfo, intentFilter);
                                                resolveInfo.match = match;
                                                resolveInfo.isDefault = true;
                                                resultList.add(resolveInfo);
                                            }
                                        } else {
                                            ResolveInfo resolveInfo = newServiceResolveInfo(
                                                    serviceInfo, intentFilter);
                                            resolveInfo.match = match;
                                            resolveInfo.isDefault = false;
                                            resultList.add(resolveInfo);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Scans the parser's activities in order, without unwrapping a selector. For each, a
     * case-insensitive name match against the intent's component adds one explicit entry and ends
     * the whole scan. Otherwise that activity's filters are matched against the intent. Activities
     * before the named one are still filter-matched, so their entries may precede the explicit one
     * until sorting.
     */
    public static void addExplicitActivityMatches(@NonNull final Context context,
                                                  @NonNull final ApkPackageParser packageParser,
                                                  @NonNull final Intent intent,
                                                  final int flags,
                                                  @NonNull final List<ResolveInfo> resultList) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {

        List<ActivityInfo> vActivities = packageParser.getActivities();
        // A null or empty activity list adds nothing.
        if (vActivities != null && vActivities.size() > 0) {
            ComponentName specificComponent = intent.getComponent();

            for (ActivityInfo ai : vActivities) {
                ComponentName hostComponentName = new ComponentName(
                        ai.packageName, ai.name);
                // Package and class names are compared ignoring case, so a component "a.B" matches
                // an activity named "a.b".
                if (specificComponent != null
                        && specificComponent.getPackageName().equalsIgnoreCase(ai.packageName)
                        && specificComponent.getClassName().equalsIgnoreCase(ai.name)) {

                    ActivityInfo activityInfo = packageParser.getActivityInfo(
                            new ComponentName(
                                    ai.packageName, ai.name), flags);
                    // If getActivityInfo returns null for the named activity, no explicit entry is
                    // added and control falls through to that activity's filters.
                    if (activityInfo != null) {
                        ResolveInfo resolveInfo = newActivityResolveInfo(
                                activityInfo, new IntentFilter());
                        // explicit component match
                        resolveInfo.match = 32768;
                        resolveInfo.isDefault = true;
                        resultList.add(resolveInfo);
                        // break leaves the activity loop, not just this if, so later activities
                        // get no filter matching.
                        break;
                    }
                }

                // Reached for every activity that is not the named one, and for the named one when
                // getActivityInfo returned null.
                List<IntentFilter> filters = packageParser.getActivityIntentFilters(hostComponentName);
                if (filters != null && filters.size() > 0) {

                    for (IntentFilter intentFilter : filters) {
                        // With a component on the intent, filters can still match on action, data
                        // and categories, so other activities may be added alongside the explicit
                        // one.
                        int match = intentFilter.match(context.getContentResolver(), intent, true, "");
                        if (match >= 0) {
                            // check matched, now pull in package resolver to get the real activity
                            ActivityInfo activityInfo = packageParser.getActivityInfo(
                                    new ComponentName(
                                            ai.packageName, ai.name), flags);
                            if (activityInfo != null) {
                                // MATCH_DEFAULT_ONLY keeps only filters with CATEGORY_DEFAULT and
                                // marks them isDefault; explicit entries are marked isDefault
                                // regardless of flags.
                                if ((flags & PackageManager.MATCH_DEFAULT_ONLY) != 0) {
                                    if (intentFilter.hasCategory(Intent.CATEGORY_DEFAULT)) {
                                        ResolveInfo resolveInfo = newActivityResolveInfo(
                                                activityInfo, intentFilter);
                                        resolveInfo.match = match;
                                        resolveInfo.isDefault = true;
                                        resultList.add(resolveInfo);
                                    }
                                } else {
                                    ResolveInfo resolveInfo = newActivityResolveInfo(
                                            activityInfo, intentFilter);
                                    resolveInfo.match = match;
                                    resolveInfo.isDefault = false;
                                    resultList.add(resolveInfo);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Unlike the unfiltered form, a named component here means name matching only, with no filter
     * matching, and a selector replaces the intent when no component is set. Non-exported
     * activities of untrusted packages are skipped in both modes, including an exact name match.
     */
    public static void addExplicitActivityMatchesFiltered(@NonNull final Context context,
                                                          @NonNull final ApkPackageParser packageParser,
                                                          @NonNull final Intent intent,
                                                          final int flags,
                                                          @NonNull final List<ResolveInfo> resultList,
                                                          @Nullable final String[] trustedPackages) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {

        // filter by serving package - see if it is one of given trusted packages.
        // A null list trusts every package.
        boolean allowed = false;
        // Trust is computed once per call from the parser's package name; a null list trusts it
        // outright.
        final String servingPackage = packageParser.getPackageName();

        if (trustedPackages == null) {
            allowed = true;
        } else {
            for (String servingPackageCandidate : trustedPackages) {
                if (servingPackageCandidate.equalsIgnoreCase(servingPackage)) {
                    allowed = true;
                    break;
                }
            }
        }

        List<ActivityInfo> vActivities = packageParser.getActivities();
        // specificComponent and filterIntent are fixed before the loop, so every activity is
        // judged against the same target.
        ComponentName specificComponent = intent.getComponent();
        Intent filterIntent = intent;

        // Unwraps the selector as the query methods do, so direct callers of this public method
        // get the same behaviour.
        if (Build.VERSION.SDK_INT >= 15
                && specificComponent == null
                && intent.getSelector() != null) {
            filterIntent = intent.getSelector();
            specificComponent = filterIntent.getComponent();
        }

        if (vActivities != null && vActivities.size() > 0) {
            for (ActivityInfo ai : vActivities) {
                // Untrusted packages only expose exported components.
                if (allowed || ai.exported) {
                    ComponentName hostComponentName = new ComponentName(
                            ai.packageName, ai.name);
                    // With a named component, activities whose names differ add nothing, even if
                    // their filters would accept the intent.
                    if (specificComponent != null) {
                        if (specificComponent.getPackageName().equalsIgnoreCase(ai.packageName)
                                && specificComponent.getClassName().equalsIgnoreCase(ai.name)) {

                            // Re-fetched with the caller's flags; a null result leaves the scan
                            // running, and later activities can still match the name.
                            ActivityInfo activityInfo = packageParser.getActivityInfo(
                                    new ComponentName(
                                            ai.packageName, ai.name), flags);
                            if (activityInfo != null) {
                                ResolveInfo resolveInfo = newActivityResolveInfo(
                                        activityInfo, new IntentFilter());
                                // explicit component match
                                resolveInfo.match = 32768;
                                resolveInfo.isDefault = true;
                                resultList.add(resolveInfo);
                                // break ends the scan after the first exact name match, so at most
                                // one explicit entry is added.
                                break;
                            }
                        }
                    } else {
                        // Filter mode, entered only when neither the intent nor its selector names
                        // a component.
                        List<IntentFilter> filters = packageParser.getActivityIntentFilters(hostComponentName);
                        if (filters != null && filters.size() > 0) {

                            for (IntentFilter intentFilter : filters) {
                                // filterIntent is the selector when one was unwrapped, so the
                                // selector's action, data and categories are what must match.
                                int match = intentFilter.match(context.getContentResolver(), filterIntent, true, "");
                                if (match >= 0) {
                                    // check matched, now pull in package resolver to get the real activity
                                    ActivityInfo activityInfo = packageParser.getActivityInfo(
                                            new ComponentName(
                                                    ai.packageName, ai.name), flags);
                                    if (activityInfo != null) {
                                        // MATCH_DEFAULT_ONLY keeps only filters with
                                        // CATEGORY_DEFAULT and marks them isDefault; otherwise
                                        // matches are kept as non-default.
                                        if ((flags & PackageManager.MATCH_DEFAULT_ONLY) != 0) {
                                            if (intentFilter.hasCategory(Intent.CATEGORY_DEFAULT)) {
                                                ResolveInfo resolveInfo = newActivityResolveInfo(
                                                        activityInfo, intentFilter);
                                                resolveInfo.match = match;
                                                resolveInfo.isDefault = true;
                                                resultList.add(resolveInfo);
                                            }
                                        } else {
                                            ResolveInfo resolveInfo = newActivityResolveInfo(
                                                    activityInfo, intentFilter);
                                            resolveInfo.match = match;
                                            resolveInfo.isDefault = false;
                                            resultList.add(resolveInfo);
                                        }
                                    }
                                }
                            }

                        }
                    }
                }
            }
        }

    }

    /**
     * ResolveInfo.providerInfo exists from API 19, which the annotation declares. The helpers call
     * this only when a provider filter has matched.
     */
    @TargetApi(19)
    @NonNull
    private static ResolveInfo newProviderResolveInfo(@NonNull final ProviderInfo providerInfo,
                                                      @NonNull final IntentFilter filter) {
        ResolveInfo resolveInfo = new ResolveInfo();

        // The matched filter is stored on the entry, so callers can see which of a component's
        // filters produced it.
        resolveInfo.providerInfo = providerInfo;
        resolveInfo.filter = filter;
        resolveInfo.resolvePackageName = providerInfo.packageName;
        resolveInfo.labelRes = providerInfo.labelRes;
        resolveInfo.icon = providerInfo.icon;

        resolveInfo.specificIndex = 1;
        // priority comes from the matched filter and is the key PRIORITY_COMPARATOR checks first.
        // specificIndex 1 and preferredOrder 0 are the same for every entry built here.
        resolveInfo.priority = filter.getPriority();
        resolveInfo.preferredOrder = 0;

        return resolveInfo;
    }

    @NonNull
    private static ResolveInfo newServiceResolveInfo(@NonNull final ServiceInfo serviceInfo,
                                                     @NonNull final IntentFilter filter) {
        // Built only for filter matches. The direct service lookup in addServiceMatchesFiltered
        // creates its own bare ResolveInfo instead.
        ResolveInfo resolveInfo = new ResolveInfo();

        resolveInfo.serviceInfo = serviceInfo;
        resolveInfo.filter = filter;
        resolveInfo.resolvePackageName = serviceInfo.packageName;
        resolveInfo.labelRes = serviceInfo.labelRes;
        resolveInfo.icon = serviceInfo.icon;

        resolveInfo.specificIndex = 1;
        // Filter priority is copied so PRIORITY_COMPARATOR can rank services by it; an empty
        // IntentFilter gives 0.
        resolveInfo.priority = filter.getPriority();
        resolveInfo.preferredOrder = 0;

        return resolveInfo;
    }

    @NonNull
    private static ResolveInfo newActivityResolveInfo(@NonNull final ActivityInfo activityInfo,
                                                      @NonNull final IntentFilter filter) {
        // Used for both activities and receivers, and both set activityInfo, so an entry's field
        // does not tell which of the two produced it.
        ResolveInfo resolveInfo = new ResolveInfo();

        resolveInfo.activityInfo = activityInfo;
        resolveInfo.filter = filter;
        resolveInfo.resolvePackageName = activityInfo.packageName;
        resolveInfo.labelRes = activityInfo.labelRes;
        resolveInfo.icon = activityInfo.icon;

        resolveInfo.specificIndex = 1;
        // A direct lookup passes an empty IntentFilter, so its priority is 0 and it ranks behind
        // any filter match with a positive priority.
        resolveInfo.priority = filter.getPriority();
        resolveInfo.preferredOrder = 0;

        return resolveInfo;
    }

    @Nullable
    public static ResolveInfo getFirst(@NonNull List<ResolveInfo> resolveInfoList) {
        // After a query's sort the first entry is the best match, and an empty list gives null. A
        // null list is not accepted, since size() would throw; the query methods return null for a
        // null intent, so check before calling.
        return resolveInfoList.size() > 0 ? resolveInfoList.get(0) : null;
    }
}
