// Build step: merges src/main/assets into target/assets and writes the Quran assets there from the npm packages
// quran-json (Uthmani text, English translation) and quran-meta (Hafs page and juz lists), in the forms Data reads:
// quran/index.txt "n|name|type|count", quran/NNN.txt and trans/NNN.txt one ayah a line (LF, no final newline),
// pages.json {"pages": [[[surah, ayah], ...] x 604], "juz": [30 start pages]}.
const fs = require('fs');
const path = require('path');
const out = path.join(__dirname, '..', 'target', 'assets');
const pad = (n) => String(n).padStart(3, '0');
const write = (f, s) => { fs.mkdirSync(path.dirname(path.join(out, f)), { recursive: true }); fs.writeFileSync(path.join(out, f), s); };

fs.rmSync(out, { recursive: true, force: true });
fs.cpSync(path.join(__dirname, '..', 'src', 'main', 'assets'), out, { recursive: true });

const { HafsLists } = require(path.join(__dirname, '..', 'node_modules', 'quran-meta', 'lib_cjs', 'lists', 'HafsLists.cjs'));
const index = [], flat = [];
for (let s = 1; s <= 114; s++) {
  const ch = require(`quran-json/dist/chapters/en/${s}.json`);
  index.push([s, HafsLists.SurahList[s][4], ch.type === 'meccan' ? 'مكية' : 'مدنية', ch.total_verses].join('|'));
  write(`quran/${pad(s)}.txt`, ch.verses.map((v) => v.text).join('\n'));
  write(`trans/${pad(s)}.txt`, ch.verses.map((v) => v.translation.replace(/\n/g, ' ')).join('\n'));
  ch.verses.forEach((v) => flat.push([s, v.id]));
}
write('quran/index.txt', index.join('\n'));

// PageList[p] and JuzList[j] hold the 1-based global number of the first ayah of page p / juz j.
const pages = [];
for (let p = 1; p <= 604; p++) pages.push(flat.slice(HafsLists.PageList[p] - 1, HafsLists.PageList[p + 1] - 1));
const pageOf = (g) => { let p = 1; while (p < 604 && HafsLists.PageList[p + 1] <= g) p++; return p; };
const juz = [];
for (let j = 1; j <= 30; j++) juz.push(pageOf(HafsLists.JuzList[j]));
write('pages.json', JSON.stringify({ pages, juz }));
