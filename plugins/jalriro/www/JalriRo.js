// JS side of JalriRoPlugin: each call reaches JalriRoPlugin.execute(action, args) through cordova.exec.
var exec = require('cordova/exec');

function call(action, args, success, error) {
    exec(success, error, 'JalriRoPlugin', action, args);
}

module.exports = {
    setIdentity: function (identityType, identityValue, success, error) {
        call('setIdentity', [identityType, identityValue], success, error);
    },
    currentIdentity: function (success, error) {
        call('currentIdentity', [], success, error);
    },
    clearIdentity: function (success, error) {
        call('clearIdentity', [], success, error);
    },
    track: function (eventId, properties, success, error) {
        call('track', [eventId, properties || {}], success, error);
    },
    trackMap: function (eventId, properties, success, error) {
        call('trackMap', [eventId, properties || {}], success, error);
    },
    trackOpenView: function (viewName, success, error) {
        call('trackOpenView', [viewName], success, error);
    },
    trackExitView: function (viewName, success, error) {
        call('trackExitView', [viewName], success, error);
    }
};
