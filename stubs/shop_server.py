#!/usr/bin/env python3
"""Stand-in for the shop server www.shop.example, which can't be had here.

It serves the catalogue in catalogue.json beside it, on 127.0.0.1:PORT:
  /soap/goodshow/index.php?cid=N     every field of product N, {"goodslist":[...]}
  /soap/cart_goods/index.php?cid=N   itemid, title, price and thumb of product N
  /mall/buy_wap.php?itemid=N         the order page of one product N
  /mall/buy_wap.php?from=cart&itemid[]=N-0-0-0&amounts[N-0-0-0]=K...   the order page of a cart
  each product's thumb URL           its picture in thumbs/
An unknown product gives an empty goodslist. The app reaches it through the JVM's proxy setting
(-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT), so requests come in proxy form
("GET http://www.shop.example/... HTTP/1.1"); plain paths are answered the same.

Usage: python3 stubs/shop_server.py PORT
It returns once the port listens and serves in the background until the process that started it
(the Maven build) ends.
"""
import decimal
import errno
import html
import json
import os
import sys
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
with open(os.path.join(HERE, "catalogue.json"), encoding="utf-8") as f:
    CATALOGUE = {p["itemid"]: p for p in json.load(f)}
CART_FIELDS = ("itemid", "title", "price", "thumb")


def goods(query, fields=None):
    product = CATALOGUE.get(query.get("cid", [""])[0])
    found = [] if product is None else [{k: product[k] for k in fields or product}]
    return {"goodslist": found}


def order_lines(query):
    """(product, amount) for each item that the buy page's query names."""
    if query.get("from", [""])[0] != "cart":
        return [(CATALOGUE.get(query.get("itemid", [""])[0]), 1)]
    return [(CATALOGUE.get(key.split("-")[0]), int(query.get("amounts[%s]" % key, ["1"])[0]))
            for key in query.get("itemid[]", [])]


def order_page(query):
    lines = [(p, n) for p, n in order_lines(query) if p is not None]
    if not lines:
        return None
    rows, total = [], decimal.Decimal(0)
    for product, amount in lines:
        price = decimal.Decimal(product["price"])
        total += price * amount
        rows.append("<tr><td>%s</td><td>%d</td><td>%s</td><td>%s</td></tr>"
                    % (html.escape(product["title"]), amount, price, price * amount))
    return ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>确认订单</title></head><body>"
            "<h1>确认订单</h1><table><tr><th>商品</th><th>数量</th><th>单价</th><th>小计</th></tr>%s</table>"
            "<p>合计：<b>%s</b>元</p></body></html>" % ("".join(rows), total))


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlsplit(self.path)
        query = parse_qs(url.query)
        if url.path == "/soap/goodshow/index.php":
            self.send(200, "application/json", json.dumps(goods(query), ensure_ascii=False))
        elif url.path == "/soap/cart_goods/index.php":
            self.send(200, "application/json", json.dumps(goods(query, CART_FIELDS), ensure_ascii=False))
        elif url.path == "/mall/buy_wap.php":
            page = order_page(query)
            self.send(200 if page else 404, "text/html", page or "<p>没有找到商品</p>")
        elif any(urlsplit(p["thumb"]).path == url.path for p in CATALOGUE.values()):
            with open(os.path.join(HERE, "thumbs", os.path.basename(url.path)), "rb") as f:
                self.send(200, "image/png", f.read())
        else:
            self.send(404, "text/plain", "not found")

    def send(self, status, kind, body):
        data = body.encode("utf-8") if isinstance(body, str) else body
        self.send_response(status)
        self.send_header("Content-Type", kind + ("; charset=utf-8" if isinstance(body, str) else ""))
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


def listen(port):
    # a stand-in of the run before may still be closing
    for attempt in range(20):
        try:
            return ThreadingHTTPServer(("127.0.0.1", port), Handler)
        except OSError as e:
            if e.errno != errno.EADDRINUSE or attempt == 19:
                raise
            time.sleep(0.5)


def serve_while_alive(server, starter):
    def watch():
        while True:
            time.sleep(1)
            try:
                os.kill(starter, 0)
            except ProcessLookupError:
                os._exit(0)
    threading.Thread(target=watch, daemon=True).start()
    server.serve_forever()


if __name__ == "__main__":
    server = listen(int(sys.argv[1]))
    starter = os.getppid()
    if os.fork():
        os._exit(0)
    os.setsid()
    null = os.open(os.devnull, os.O_RDWR)
    for fd in (0, 1, 2):
        os.dup2(null, fd)
    serve_while_alive(server, starter)
