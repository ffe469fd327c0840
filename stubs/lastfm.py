#!/usr/bin/env python3
# Stand-in for the part of Last.fm's web API that LastFMCover calls (Last.fm can't be had here).
# track.getInfo is answered from FOLDER/tracks.tsv (artist, track, album title, image file),
# with Last.fm's "Track not found" error for a track that isn't there; the images are served
# from FOLDER. Usage: lastfm.py ADDRESS PORT FOLDER
import json, sys, urllib.parse
from http.server import HTTPServer, SimpleHTTPRequestHandler

address, port, folder = sys.argv[1], int(sys.argv[2]), sys.argv[3]
table = {}
for line in open(folder + '/tracks.tsv', encoding='utf-8'):
    artist, track, album, image = line.rstrip('\n').split('\t')
    table[artist, track] = album, image


class Handler(SimpleHTTPRequestHandler):
    def do_GET(self):
        url = urllib.parse.urlsplit(self.path)
        if not url.path.startswith('/2.0'):
            return super().do_GET()
        query = dict(urllib.parse.parse_qsl(url.query))
        found = table.get((query.get('artist'), query.get('track')))
        if found:
            image = 'http://%s/%s' % (self.headers['Host'], urllib.parse.quote(found[1]))
            answer = {'track': {'name': query['track'], 'artist': {'name': query['artist']},
                                'album': {'title': found[0], 'image': [{'#text': image, 'size': 'extralarge'}]}}}
        else:
            answer = {'error': 6, 'message': 'Track not found'}
        body = json.dumps(answer).encode()
        self.send_response(200)
        self.send_header('Content-Type', 'application/json')
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)


HTTPServer((address, port), lambda *a: Handler(*a, directory=folder)).serve_forever()
