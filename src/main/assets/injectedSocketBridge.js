// Runs in the page before its content: window.socket, a socket.io-like socket whose calls go to the
// app through window.BelsavoBridge. The app hands events and acks back through
// window.socket.call_callback(id, [args]) and window.socket.call_callback(id, [args], true).
(function () {
    var bridge = window.BelsavoBridge;
    if (!bridge || window.socket) {
        return;
    }
    var nextId = 1;
    var handlers = {};
    var acks = {};

    window.socket = {
        connect: function (address, timeout) {
            bridge.connect(address, timeout || 20000);
            return this;
        },
        on: function (name, handler) {
            var id = nextId++;
            handlers[id] = {name: name, handler: handler};
            bridge.on(name, id);
            return this;
        },
        off: function (name, handler) {
            for (var id in handlers) {
                if (handlers[id].name === name && (!handler || handlers[id].handler === handler)) {
                    bridge.off(name, Number(id));
                    delete handlers[id];
                }
            }
            return this;
        },
        emit: function (name, data, ack) {
            if (typeof data === 'function') {
                ack = data;
                data = undefined;
            }
            var id = 0;
            if (ack) {
                id = nextId++;
                acks[id] = ack;
            }
            bridge.emit(name, data === undefined ? '' : JSON.stringify(data), id);
            return this;
        },
        connected: function () {
            return bridge.connected();
        },
        removeAllListeners: function () {
            handlers = {};
            bridge.removeAllListeners();
            return this;
        },
        disconnect: function () {
            bridge.disconnect();
            return this;
        },
        log: function (content) {
            bridge.log(String(content));
        },
        call_callback: function (id, args, ack) {
            var callback = ack ? acks[id] : handlers[id] && handlers[id].handler;
            if (ack) {
                delete acks[id];
            }
            if (callback) {
                callback.apply(null, args);
            }
        }
    };
})();
