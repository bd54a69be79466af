// Decides whether the ads SDK may load or show an ad (the answer is "true" or "false").
// rulesJson is the config's csdk.gluAds.suppressionRules: per ad type, a "load" and a "show" list
// of rules {"param": name, "op": one of < <= > >= == !=, "value": v}; the ad is suppressed when
// any rule of its list holds. paramsJson holds the times the SDK sends (appInstallTimeInMs,
// currentLaunchTimeInMs, currentTimeInMs, lastAdDismissedTimeInMs) and the game's custom
// properties; timeSinceInstallInMs, timeSinceLaunchInMs and timeSinceLastAdInMs are derived.
// An unknown operator is an error.

var OPS = {
    "<": function (a, b) { return a < b; },
    "<=": function (a, b) { return a <= b; },
    ">": function (a, b) { return a > b; },
    ">=": function (a, b) { return a >= b; },
    "==": function (a, b) { return a == b; },
    "!=": function (a, b) { return a != b; }
};

function canLoadAd(adType, rulesJson, paramsJson, debug) {
    return isAllowed(adType, "load", rulesJson, paramsJson);
}

function canShowAd(adType, rulesJson, paramsJson, debug) {
    return isAllowed(adType, "show", rulesJson, paramsJson);
}

function isAllowed(adType, command, rulesJson, paramsJson) {
    var rules = (JSON.parse(rulesJson)[adType] || {})[command] || [];
    var params = JSON.parse(paramsJson);
    params.timeSinceInstallInMs = params.currentTimeInMs - params.appInstallTimeInMs;
    params.timeSinceLaunchInMs = params.currentTimeInMs - params.currentLaunchTimeInMs;
    params.timeSinceLastAdInMs = params.currentTimeInMs - params.lastAdDismissedTimeInMs;
    for (var i = 0; i < rules.length; i++) {
        var op = OPS[rules[i].op];
        if (!op) {
            throw new Error("Unknown operator " + rules[i].op);
        }
        var value = params[rules[i].param];
        if (value !== undefined && op(value, rules[i].value)) {
            return false;
        }
    }
    return true;
}
