#!/usr/bin/env python3
"""Stand-in for an ePOS-Print network receipt printer, a device that can't be had here.

Takes the SOAP envelope that is posted to it (as to /cgi-bin/epos/service.cgi), appends the text of
the <text> elements of its ePOS-Print request to its paper, the file PRINTER_PAPER (default
printer-paper.txt), and answers success="true"; an envelope that holds no ePOS-Print request it can
read gets success="false" code="SchemaError". Listens on 127.0.0.1, port PRINTER_PORT (default 8008).
"""
import os
import xml.etree.ElementTree as ET
from http.server import BaseHTTPRequestHandler, HTTPServer

PAPER = os.environ.get("PRINTER_PAPER", "printer-paper.txt")
RESPONSE = ('<?xml version="1.0" encoding="utf-8"?><s:Envelope xmlns:s="http://schemas.xmlsoap.org/soap/envelope/">'
            '<s:Body><response xmlns="http://www.epson-pos.com/schemas/2011/03/epos-print" success="{}" code="{}"'
            ' status="0"/></s:Body></s:Envelope>')


def name(element):
    return element.tag.rsplit("}", 1)[-1]


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        body = self.rfile.read(int(self.headers.get("Content-Length", 0)))
        try:
            request = next(e for e in ET.fromstring(body).iter() if name(e) == "epos-print")
        except (ET.ParseError, StopIteration):
            return self.answer("false", "SchemaError")
        with open(PAPER, "a", encoding="utf-8") as paper:
            paper.write("".join(e.text or "" for e in request.iter() if name(e) == "text"))
        self.answer("true", "")

    def answer(self, success, code):
        data = RESPONSE.format(success, code).encode()
        self.send_response(200)
        self.send_header("Content-Type", "text/xml; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def log_message(self, *args):
        pass


if __name__ == "__main__":
    HTTPServer(("127.0.0.1", int(os.environ.get("PRINTER_PORT", "8008"))), Handler).serve_forever()
