// JS side of the lorrolor plug-in: each call reaches lorrolor.execute(action, args) through cordova.exec.
var exec = require('cordova/exec');

function call(action, args, success, error) {
    exec(success, error, 'lorrolor', action, args);
}

module.exports = {
    login: function (userId, userName, success, error) {
        call('login', [userId, userName], success, error);
    },
    logout: function (success, error) {
        call('logout', [], success, error);
    },
    sendMessage: function (message, success, error) {
        call('sendMessage', [message], success, error);
    },
    chat: function (goodsId, settingId, success, error) {
        call('chat', [goodsId, settingId], success, error);
    },
    trail: function (fields, success, error) {
        call('trail', [fields || {}], success, error);
    },
    // The Java side calls this with {settingId, name, message, time, count} for each unread event;
    // the page sets onUnReadMessage to receive them.
    onUnReadMessage: null,
    __onUnReadMessageRouter: function (event) {
        if (typeof module.exports.onUnReadMessage === 'function') {
            module.exports.onUnReadMessage(event);
        }
    }
};
