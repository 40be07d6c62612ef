#!/usr/bin/env python3
"""Stand-in for the crash-report server, which is not to be had: keeps each POSTed body as a file and answers 200.

Usage: python3 stubs/crash_report_receiver.py PORT [FOLDER]   (FOLDER defaults to ./crash-reports)"""
import http.server, pathlib, sys, time

folder = pathlib.Path(sys.argv[2] if len(sys.argv) > 2 else 'crash-reports')

class Receiver(http.server.BaseHTTPRequestHandler):
    def do_POST(self):
        body = self.rfile.read(int(self.headers.get('Content-Length', 0)))
        folder.mkdir(parents=True, exist_ok=True)
        path = folder / f'report-{time.time_ns()}.txt'
        path.write_bytes(body)
        print(f'{self.headers.get("User-Agent")}: kept {len(body)} bytes as {path}', flush=True)
        self.send_response(200)
        self.end_headers()

http.server.ThreadingHTTPServer(('127.0.0.1', int(sys.argv[1])), Receiver).serve_forever()
