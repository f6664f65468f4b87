#!/usr/bin/env python3
# Stand-in data builder: writes the WordNet SQLite database that the ws4j/jawjaw library reads
# (the wnjpn-0.9.db layout: tables word, sense, synset, synset_def, synlink) from Princeton
# WordNet 3.0 as Debian's wordnet-base package installs it in /usr/share/wordnet.
# Nouns and verbs with their hypernym links, which is what WS4J.runWUP reads; synset_def stays empty.
# Usage: make_wnjpn_db.py OUT.db [WORD ...]
#   With words, only the synsets holding them and all their hypernyms are kept (same WUP values).
import os, sqlite3, sys

WN = os.environ.get("WNHOME", "/usr/share/wordnet")
LINKS = {"@": "hype", "@i": "inst"}

synsets = {}  # id -> (pos, [(lemma, lexid)], [(link, target id)])
for pos, name in (("n", "noun"), ("v", "verb")):
    with open(os.path.join(WN, "data." + name), encoding="latin-1") as f:
        for line in f:
            if line.startswith("  "):
                continue
            t = line.split(" | ")[0].split()
            n = int(t[3], 16)
            words = [(t[4 + 2 * i].lower(), int(t[5 + 2 * i], 16)) for i in range(n)]
            k = 4 + 2 * n
            ptrs = [(LINKS[t[k + 1 + 4 * i]], t[k + 2 + 4 * i] + "-" + t[k + 3 + 4 * i])
                    for i in range(int(t[k])) if t[k + 1 + 4 * i] in LINKS]
            synsets[t[0] + "-" + pos] = (pos, words, ptrs)

keep = set(synsets)
if len(sys.argv) > 2:
    wanted = {w.lower() for w in sys.argv[2:]}
    keep = {s for s, v in synsets.items() if any(w in wanted for w, _ in v[1])}
    todo = list(keep)
    while todo:
        for _, target in synsets[todo.pop()][2]:
            if target not in keep:
                keep.add(target)
                todo.append(target)

out = sys.argv[1]
if os.path.exists(out):
    os.remove(out)
db = sqlite3.connect(out)
db.executescript("""
CREATE TABLE word (wordid integer primary key, lang text, lemma text, pron text, pos text);
CREATE TABLE sense (synset text, wordid integer, lang text, rank text, lexid integer, freq integer, src text);
CREATE TABLE synset (synset text, pos text, name text, src text);
CREATE TABLE synset_def (synset text, lang text, def text, sid text);
CREATE TABLE synlink (synset1 text, synset2 text, link text, src text);
""")
wordids = {}
for sid in sorted(keep):
    pos, words, ptrs = synsets[sid]
    db.execute("INSERT INTO synset VALUES (?,?,?,'eng30')", (sid, pos, words[0][0]))
    for rank, (lemma, lexid) in enumerate(words, 1):
        if (lemma, pos) not in wordids:
            wordids[(lemma, pos)] = len(wordids) + 1
            db.execute("INSERT INTO word VALUES (?,'eng',?,NULL,?)", (wordids[(lemma, pos)], lemma, pos))
        db.execute("INSERT INTO sense VALUES (?,?,'eng',?,?,0,'eng30')", (sid, wordids[(lemma, pos)], str(rank), lexid))
    db.executemany("INSERT INTO synlink VALUES (?,?,?,'eng30')",
                   [(sid, target, link) for link, target in ptrs if target in keep])
# The indexes jawjaw makes when it connects, made here so that it never writes to the file.
db.executescript("""
CREATE INDEX word_wordid_idx ON word (wordid);
CREATE INDEX word_lemma_idx ON word (lemma,pos);
CREATE INDEX sense_synset_idx ON sense (synset);
CREATE INDEX sense_wordid_idx ON sense (wordid);
CREATE INDEX synset_id_idx ON synset (synset);
CREATE INDEX synset_name_idx ON synset (name);
CREATE INDEX synset_def_id_idx ON synset_def (synset);
CREATE INDEX synlink_idx ON synlink (synset1,link);
""")
db.commit()
db.close()
